/*
 * Holds a task row's done checkbox and label, looked up once by id. Each bind rewrites both from
 * the task, so recycled rows show the new task.
 */
package com.ixtator.eisentasks.ui;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.madgag.android.listviews.ViewHolder;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.core.Task;

/**
 * A ViewHolder for Task.
 */
public class TaskViewHolder<T extends Task> implements ViewHolder<T> {
  
  private final CheckBox done;
  private final TextView label;
  
  public TaskViewHolder(View view) {
    done = (CheckBox) view.findViewById(R.id.done);
    label = (TextView) view.findViewById(R.id.label);
  }
  
  @Override
  public void updateViewFor(T task) {
    done.setChecked(task.getDone());
    label.setText(task.getSummary());
  }

}
