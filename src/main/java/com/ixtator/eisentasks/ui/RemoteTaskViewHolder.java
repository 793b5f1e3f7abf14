/*
 * Binds a RemoteTask row and shows who assigned it. The assigner id is looked up as a RemoteUser,
 * and the assignedFrom line is shown only when that user is found.
 */
package com.ixtator.eisentasks.ui;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.RemoteUserDao;

import roboguice.RoboGuice;

/**
 * A ViewHolder for remote tasks, also showing who assigned the task.
 */
public class RemoteTaskViewHolder extends TaskViewHolder<RemoteTask> {
  
	private final TextView assignedFrom;
	@Inject private DaoSession dao;
	private RemoteUserDao userDao;
	private Context ctx;
	
	public RemoteTaskViewHolder(View view) {
		super(view);
		assignedFrom = (TextView) view.findViewById(R.id.assignedFrom);
		ctx = view.getContext();
		RoboGuice.getInjector(ctx).injectMembers(this);
	}
	
	@Override
	public void updateViewFor(RemoteTask task) {
		super.updateViewFor(task);
	
		// The DAO is fetched on the first bind and reused for later binds of this holder.
		if(userDao == null) {
			userDao = dao.getRemoteUserDao();
		}
		Long assignedFromUser = task.getAssignedFrom();
		RemoteUser assignedFromUserLoad = null;
		if(assignedFromUser != null) {
			assignedFromUserLoad = userDao.load(assignedFromUser);
		}
		// A null assigner id and an id with no stored user both hide the line, so a recycled row
		// does not keep an earlier name.
		if(assignedFromUserLoad != null) {
			assignedFrom.setVisibility(View.VISIBLE);
			assignedFrom.setText(ctx.getString(R.string.assigned_by_x, assignedFromUserLoad.getName()));
		} else {
			assignedFrom.setVisibility(View.GONE);
		}
	}
}
