/*
 * Task view holder for LocalTask, adding nothing to TaskViewHolder's checkbox and label binding.
 */
package com.ixtator.eisentasks.ui;

import android.view.View;

import com.ixtator.eisentasks.daogen.LocalTask;

/**
 * A ViewHolder for local tasks.
 */
public class LocalTaskViewHolder extends TaskViewHolder<LocalTask> {
  
	public LocalTaskViewHolder(View view) {
		super(view);
	}
}
