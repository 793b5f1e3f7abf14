/*
 * List adapter for tasks that wires each row's done checkbox. For an owner, a toggle posts an
 * OnTaskDoneToggleEvent with the task id and new state on the injected Bus; otherwise the checkbox
 * is made unclickable.
 */
package com.ixtator.eisentasks.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.google.inject.Inject;
import com.madgag.android.listviews.ViewCreator;
import com.madgag.android.listviews.ViewHolderFactory;
import com.madgag.android.listviews.ViewHoldingListAdapter;
import com.squareup.otto.Bus;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.core.Task;
import com.ixtator.eisentasks.events.OnTaskDoneToggleEvent;

import java.util.List;

import roboguice.RoboGuice;

public class TaskListAdapter<T extends Task> extends ViewHoldingListAdapter<T> {
		
	private final boolean owner;
	@Inject private Bus bus;
		
	public TaskListAdapter(Context ctx, List<T> items, ViewCreator creator, ViewHolderFactory<T> holderFactory, boolean owner) {
		super(items, creator, holderFactory);
		this.owner = owner;
		
		RoboGuice.getInjector(ctx).injectMembers(this);
	}
	
	
	
	@Override
	public View getView(final int index, View convertView, ViewGroup parent) {
	    View view = super.getView(index, convertView, parent);
	    
		CheckBox done = (CheckBox) view.findViewById(R.id.done);
	    // A new listener is set on every getView call, replacing the one on a recycled view, so
	    // each event names the task at this row's index.
	    if(owner) {
		    done.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The task is looked up at toggle time, not when the row was built.
					Task task = getItem(index);
					
					bus.post(new OnTaskDoneToggleEvent(task.getId(), isChecked));
				}
			});
	    } else {
	    	done.setClickable(false);
	    }
	    return view;
	}	
}
