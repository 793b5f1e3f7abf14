/*
 * Single-line workgroup row: looks up android.R.id.text1 once and sets it to the workgroup's name
 * on each bind, with no membership label.
 */
package com.ixtator.eisentasks.ui;

import android.view.View;
import android.widget.TextView;

import com.madgag.android.listviews.ViewHolder;
import com.ixtator.eisentasks.daogen.Workgroup;

public class WorkgroupViewHolder implements ViewHolder<Workgroup> {
  
  private final TextView text1;
  
  public WorkgroupViewHolder(View view) {
    text1 = (TextView) view.findViewById(android.R.id.text1);
  }
  
  @Override
  public void updateViewFor(Workgroup workgroup) {
    text1.setText(workgroup.getName());
  }
  
}
