/*
 * Shows the task list of one user in a remote workgroup and keeps each change in step with the
 * server. Done toggles, moves between categories and clearing done tasks each run an ApiRequest
 * first. They touch the local greenDAO tables only in its onSuccess, then call refreshList. Bus
 * events arrive only between onResume and onPause, and a finished sync also refreshes the list.
 * Ownership, reported through isOwner, is worked out once in preOnCreateHook from the injected
 * current user id, while the long-click menu decides on its own whether to offer an assign entry.
 */
package com.ixtator.eisentasks.ui.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.api.AuthActivityStartRequest;
import com.ixtator.eisentasks.core.CategoriesDataSource;
import com.ixtator.eisentasks.core.Category;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.daogen.RemoteTaskDao;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.RemoteUserDao;
import com.ixtator.eisentasks.events.OnSyncTasksCompletedEvent;
import com.ixtator.eisentasks.events.OnTaskDoneToggleEvent;
import com.ixtator.eisentasks.ui.ToastUtil;
import com.ixtator.eisentasks.ui.fragments.AssignToDialogFragment;

import java.util.List;

import roboguice.inject.InjectExtra;
import roboguice.util.Ln;

public class RemoteTaskListActivity extends BaseTaskListActivity implements AuthActivity {

	@Inject private Bus bus;

	@Inject private CategoriesDataSource categorySource;
	
	/**
	 * Computed once in preOnCreateHook and returned by isOwner.
	 */
	private boolean owner;
	
	/**
	 * Must be present in the starting intent, because preOnCreateHook unboxes it into a long,
	 * which throws on null.
	 */
	@InjectExtra("currentuser_id")
	private Long currentUserId;

	private boolean resume = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Make it possible to return to the main activity.
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("workgroup", workgroup);
		// load returns null when the user row is not stored locally, so the back intent may carry
		// a null user.
		intent.putExtra("user", dao.getRemoteUserDao().load(userId));
		setBackActivity(MainActivity.class, intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while resumed, so bus events do not reach a paused list; onPause undoes
		// this.
		bus.register(this);
		
		// The first resume after creation skips the refresh and only sets the flag. Every later
		// resume, e.g. on return from the edit screen, reloads the list so changes made elsewhere
		// show up.
		if(resume == true)
			refreshList(null);
		else
			resume = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		bus.unregister(this);
	}
	
	@Subscribe public void onTaskDoneToggleEvent(OnTaskDoneToggleEvent e) {
		setTaskDone(e);
	}
	
	@Subscribe public void onSyncTasksCompletedEvent(OnSyncTasksCompletedEvent e) {
		// Passes the event's new category on to refreshList, unlike local edits, which pass null.
		refreshList(e.getNewCategory());
	}	
	
	@Override
	protected void preOnCreateHook() {
		long currentUser = getCurrentUserId();
		// Owner when the list belongs to the current user, the workgroup is of type team, or the
		// current user leads it. For example, a non-leader viewing another member's list in a
		// non-team group gets false.
		this.owner = userId == currentUser || workgroup.getType().equals("team") || workgroup.getLeaderId() == currentUser;
	}

	@Override
	protected boolean isOwner() {
		return owner;
	}

	@Override public Long getCurrentUserId() {
		return currentUserId;
	}

	@Override
	protected String getActivityTitle() {
		RemoteUserDao userDao = dao.getRemoteUserDao();
		RemoteUser user = userDao.load(userId);
		// Falls back to the literal Unknown when the user row is missing.
		return user != null ? user.getName() : "Unknown";
	}

	@Override
	protected void setTaskDone(final OnTaskDoneToggleEvent e) {
		final RemoteTaskDao taskDao = dao.getRemoteTaskDao();
		final RemoteTask mTask = taskDao.load(e.getTaskId());
		if(mTask == null) {
			Ln.e("Task not found...");
			ToastUtil.toastOnUiThread(this, "Task " + e.getTaskId() + " not found...");
		} else {
			// Changes only the in-memory entity here; the database row is written in onSuccess,
			// after the server has accepted the new state.
			mTask.setDone(e.isChecked());
			new ApiRequest<Void>(this) {
				@Override
				public Void call() throws Exception {
					getApi().setDone(mTask.getId(), e.isChecked());
					return null;
				}

				@Override
				protected void onSuccess(Void t) throws Exception {
					super.onSuccess(t);
					taskDao.update(mTask);
					refreshList(null);
					Ln.d("Task done toggeled...");
					// When a task is undone, the toast names the category it sits in, looked up by
					// its category index.
					ToastUtil.toastOnUiThread(RemoteTaskListActivity.this, e.isChecked() ? getString(R.string.task_marked_as_done) : getString(R.string.task_undone_moved_to_, categorySource.get(mTask.getCategory()).getTitle()));
				}
			}.execute();
		}
	}

	@Override protected void addTaskMenuAction() {
		Intent intent = new Intent(this, EditRemoteTaskActivity.class);
		RemoteTask newTask = new RemoteTask();
		newTask.setUserId(userId);
		newTask.setWorkgroup(workgroup);

		// Fall back to the first category when the last page is selected
		int curItem = pager.getCurrentItem();
		// With five categories, for example, pages 0 to 3 keep their index and page 4 maps to 0.
		if (curItem >= categorySource.size()-1) {
			curItem = 0;
		}
		newTask.setCategory(curItem);		
		intent.putExtra("task", newTask);

		// The new task is not saved here; it reaches EditRemoteTaskActivity only through the task
		// extra.
		new AuthActivityStartRequest.Builder(this)
				.setIntent(intent)
				.setRequestCode(0)
				.build().execute();
	}

	@Override
	protected boolean onListItemLongClick(Object item) {
		if (workgroup.getId() != MainActivity.LOCAL_WORKGROUP) {		// no context menu for the workgroup with id -5
			final RemoteTask task = (RemoteTask) item;
			Ln.d("Long click on " + task.getSummary());
			List<Category> categories = categorySource.getAllCategories();
			final boolean assignCopy;
			// The assign entry is offered only on the viewer's own list, and only in a team
			// workgroup or one the viewer leads.
			if ((workgroup.getType().equals("team") || workgroup.getLeaderId().equals(currentUserId)) && userId == currentUserId){
				assignCopy = true;
			} else {
				assignCopy = false;
			}

			// Array length and loop bound give the same layout in both cases: an optional assign
			// entry, then at most four move entries for the first four categories. With five
			// categories the array is filled exactly, as 1 + 4 or 0 + 4.
			CharSequence[] items = new CharSequence[assignCopy ? categories.size() : categories.size() - 1];
			int i = 0;
			if(assignCopy) {
				items[i++] = getString(R.string.assign_to);
			}

			for (Category c : categories) {
				if((assignCopy && i-1 < 4) || (!assignCopy && i < 4)){
					items[i++] = getString(R.string.move_to) + " " + c.getTitle();
				}
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(task.getSummary());
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, final int item) {
					if (assignCopy && item == 0) { 
						DialogFragment newFragment = AssignToDialogFragment.newInstance(task, currentUserId);
						newFragment.show(getSupportFragmentManager(), "dialog");
					} else {
						final RemoteTask movedTask = task;
						// Removes the offset of the assign entry, so with assignCopy menu position
						// 3 maps to category 2.
						final Category target = categorySource.get(assignCopy ? item-1 : item);
						Ln.d("Move task to " + target.getTitle());
						new ApiRequest<Void>(RemoteTaskListActivity.this) {
							@Override
							public Void call() throws Exception {
								getApi().moveTo(movedTask.getId(), target.getId());
								return null;
							}
 
							@Override
							protected void onSuccess(Void t) throws Exception {
								// update writes through the entity's own session, and the local
								// category changes only after the server move succeeded.
								movedTask.setCategory(target.getId());
								movedTask.update();
								refreshList(null);
								Ln.i("done task moved and list refreshed");
								ToastUtil.toastOnUiThread(RemoteTaskListActivity.this, R.string.message_task_moved_successfully);
							}
						}.execute();
					}
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
			// Returning true marks the long click as handled; the local workgroup falls through to
			// false.
			return true;
		}
		return false;
	}

	@Override
	protected void clearDoneTasks() {
		new ApiRequest<Void>(RemoteTaskListActivity.this) {
			@Override
			public Void call() throws Exception {
				// The server clears done tasks for this workgroup and user, and the local delete
				// below uses the same three conditions.
				getApi().clearDone(workgroup.getId(), userId);
				return null;
			}
 
			@Override
			protected void onSuccess(Void t) throws Exception {
				RemoteTaskDao taskDao = dao.getRemoteTaskDao();
				taskDao.queryBuilder().where(		//Make sure we delete only our own done tasks
						RemoteTaskDao.Properties.Done.eq(true),
						RemoteTaskDao.Properties.WorkgroupId.eq(workgroup.getId()),
						RemoteTaskDao.Properties.UserId.eq(userId)
						).buildDelete().executeDeleteWithoutDetachingEntities();
				// The bulk delete leaves entities cached in the session. Clearing it keeps deleted
				// tasks from being served from the identity cache on the refresh that follows.
				dao.clear();
				refreshList(null);
				Ln.i("done tasks cleared and list refreshed");
				ToastUtil.toastOnUiThread(RemoteTaskListActivity.this, R.string.message_clear_done_success);
			}
		}.execute();	
	}
}
