/*
 * DragSortListView subclass that adds nothing beyond the XML-inflation constructor, for use in
 * layouts.
 */
package com.ixtator.eisentasks.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.mobeta.android.dslv.DragSortListView;

public class TaskListView extends DragSortListView {

	public TaskListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
