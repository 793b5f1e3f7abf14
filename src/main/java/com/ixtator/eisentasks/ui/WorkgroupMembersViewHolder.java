/*
 * Binds one TwoLine item to a list row's two standard text views. The view lookup is done once in
 * the constructor and reused on each update.
 */
package com.ixtator.eisentasks.ui;

import android.view.View;
import android.widget.TextView;

import com.madgag.android.listviews.ViewHolder;
import com.ixtator.eisentasks.core.TwoLine;

/**
 * Shows a member's or invitee's name in android.R.id.text1 and email in android.R.id.text2.
 */
public class WorkgroupMembersViewHolder implements ViewHolder<TwoLine> {
  
  private final TextView text1;
  private final TextView text2;
  
  public WorkgroupMembersViewHolder(View view) {
    // The row view must contain android.R.id.text1 and text2. Otherwise these fields are null and
    // updateViewFor fails.
    text1 = (TextView) view.findViewById(android.R.id.text1);
    text2 = (TextView) view.findViewById(android.R.id.text2);
  }
  
  @Override
  public void updateViewFor(TwoLine item) {
    text1.setText(item.getLine1());
    text2.setText(item.getLine2());
  }
  
}
