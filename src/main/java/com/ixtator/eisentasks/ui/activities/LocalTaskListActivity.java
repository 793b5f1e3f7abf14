/*
 * Task list for a local user, whose tasks exist only in the local DB. Marking a task done, moving
 * it to another category and clearing done tasks all write through LocalTaskDao directly and then
 * call refreshList. OnTaskDoneToggleEvent reaches the activity through the bus only between
 * onResume and onPause. isOwner always returns true, and the title is the local user's name.
 */
package com.ixtator.eisentasks.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.core.CategoriesDataSource;
import com.ixtator.eisentasks.core.Category;
import com.ixtator.eisentasks.daogen.LocalTask;
import com.ixtator.eisentasks.daogen.LocalTaskDao;
import com.ixtator.eisentasks.daogen.LocalUserDao;
import com.ixtator.eisentasks.events.OnTaskDoneToggleEvent;
import com.ixtator.eisentasks.ui.ToastUtil;

import java.util.List;

import roboguice.util.Ln;

public class LocalTaskListActivity extends BaseTaskListActivity {
	
	@Inject private Bus bus;
	@Inject private CategoriesDataSource categorySource;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set back activity to go to the MainActivity
		Intent intent = new Intent(this, MainActivity.class);
		// Back navigation opens MainActivity with the local workgroup and this local user as
		// extras.
		intent.putExtra("workgroup", dao.getWorkgroupDao().load(MainActivity.LOCAL_WORKGROUP));
		intent.putExtra("localuser", dao.getLocalUserDao().load(userId));
		setBackActivity(MainActivity.class, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		bus.register(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		bus.unregister(this);
	}

	@Subscribe
	public void onTaskDoneToggleEvent(OnTaskDoneToggleEvent event) {
		// Mark local task as done/undone
		setTaskDone(event);
	}

	@Override
	protected boolean isOwner() {
		return true;
	}

	@Override
	protected String getActivityTitle() {
		LocalUserDao localUserDao = dao.getLocalUserDao();
		return localUserDao.load(userId).getName();
	}

	@Override
	protected void setTaskDone(OnTaskDoneToggleEvent e) {
		LocalTaskDao localTaskDao = dao.getLocalTaskDao();
		LocalTask mTask = localTaskDao.load(e.getTaskId());
		//check in case this is called between deleting all done tasks
		if(mTask == null){
			Ln.e("Local Task not found...");
			ToastUtil.toastOnUiThread(this, "Local Task "+e.getTaskId()+" not found...");
		}else{
			mTask.setDone(e.isChecked());
			mTask.update();
			refreshList(null);
			Ln.d("Task done toggeled");
			// When a task is undone, the toast names the category it returns to, looked up in
			// categorySource by the task's category.
			ToastUtil.toastOnUiThread(this, e.isChecked() ? getString(R.string.task_marked_as_done) : getString(R.string.task_undone_moved_to_, categorySource.get(mTask.getCategory()).getTitle()));	
		}
	}

	@Override
	protected void addTaskMenuAction() {
		Intent intent = new Intent(LocalTaskListActivity.this, EditLocalTaskActivity.class);
		LocalTask newTask = new LocalTask();
		newTask.setUserId(userId);
		
		//set default category to current category or 0 for "done" category
		int curItem = pager.getCurrentItem();
		// Pages at index size-1 or beyond fall back to category 0. For example, with five
		// categories, pages 0 to 3 keep their own index and page 4 gives 0.
		if(curItem >= categorySource.size() - 1) curItem = 0;
		newTask.setCategory(curItem);
		intent.putExtra("task", newTask);
		startActivityForResult(intent, 0);
	}

	@Override
	protected boolean onListItemLongClick(Object item) {
		final LocalTask task = (LocalTask)item;
		Ln.d("Long click on "+task.getSummary());
		//show move-to category options

		/*
		 * build up popup menu
		 */
		List<Category> categories = categorySource.getAllCategories();
		//exclude Done category
		final CharSequence[] items = new CharSequence[categories.size()-1];
		int index = 0;
		for(Category c : categories){
			// Fills at most four entries, in list order, so a dialog position equals the category
			// position that categorySource.get receives.
			if(index < 4) items[index++] = getString(R.string.move_to)+" "+c.getTitle();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(LocalTaskListActivity.this);
		builder.setTitle(task.getSummary());
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Category target = categorySource.get(which);
				Ln.d("Move task to "+target.getTitle());
				//move task
				task.setCategory(target.getId());
				task.update();
				//refresh list
				refreshList(null);
				ToastUtil.toastOnUiThread(LocalTaskListActivity.this, R.string.message_task_moved_successfully);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
		return true;
	}

	@Override
	protected void clearDoneTasks() {
		LocalTaskDao taskDao = dao.getLocalTaskDao();
		taskDao.queryBuilder()
		.where(LocalTaskDao.Properties.Done.eq(true), LocalTaskDao.Properties.UserId.eq(userId))
		.buildDelete()
		.executeDeleteWithoutDetachingEntities();
		
		//make sure individual tasks are loaded from fresh DB (including deleted ones)
		dao.clear();
		refreshList(null);
		Ln.i("done tasks cleared and list refreshed");
		ToastUtil.toastOnUiThread(this, R.string.message_clear_done_success);
	}

}
