/*
 * Lets the user create or edit a task kept on a remote service. The task arrives as an intent
 * extra and its fields fill the form. Save or Delete sends an API request, and that request's
 * success handler mirrors the change into the local DAO store. A task with no id counts as new:
 * Delete is hidden and Save calls addTask instead of editTask. After a save the activity either
 * returns a result to its caller, when started with the "for_result" extra, or posts a sync event
 * and restarts the task list with its back stack cleared.
 */
package com.ixtator.eisentasks.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.ads.KissMyAdsView;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.api.AuthActivityStartRequest;
import com.ixtator.eisentasks.core.CategoriesDataSource;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.daogen.RemoteTaskDao;
import com.ixtator.eisentasks.events.OnSyncTasksCompletedEvent;
import com.ixtator.eisentasks.ui.ToastUtil;

import java.util.Date;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class EditRemoteTaskActivity extends BaseAuthActivity 
{
	@InjectView(R.id.ads_view)
	private KissMyAdsView adsView;

	@InjectExtra("task") 
	private RemoteTask task;

	@InjectView(R.id.todo_edit_summary) 
	private EditText editSummary;
	@InjectView(R.id.todo_edit_description) 
	private EditText editDescription;
	@InjectView(R.id.categorySpinner) 
	private Spinner categorySpinner;

	@Inject
	private DaoSession dao;
	@Inject 
	private Bus bus;

	private RemoteTaskDao remoteTaskDao;

	public EditRemoteTaskActivity() 
	{
		super(R.layout.task_detail, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Back navigation returns to the list the task came from, scoped to the task's user and
		// workgroup; done tasks go to the done category instead of their own category.
		Intent backIntent = new Intent(this, RemoteTaskListActivity.class);
		backIntent.putExtra("category_id", 
				task.getDone() ? CategoriesDataSource.DONE_CATEGORY : task.getCategory());
		backIntent.putExtra("user_id", task.getUserId());
		backIntent.putExtra("workgroup", dao.getWorkgroupDao().load(task.getWorkgroupId()));
		setBackActivity(RemoteTaskListActivity.class, backIntent);

		// The spinner position is used directly as the category id, here and in saveTask, so the
		// spinner's item order must match the category numbering.
		categorySpinner.setSelection(task.getCategory());

		remoteTaskDao = dao.getRemoteTaskDao();

		editSummary.setText(task.getSummary());
		// The keyboard request is posted with a 200 ms delay rather than called inside onCreate,
		// before the view is attached and can take input.
		editSummary.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(editSummary, 0);
			}
		}, 200);
		editDescription.setText(task.getDescription());

		if (task.getId() == null)
			setTitle(R.string.new_task);
		else
			setTitle(R.string.edit_task);

		adsView.loadAd();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getSupportMenuInflater().inflate(R.menu.listmenu_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// A task without an id has never reached the server, so there is nothing to delete.
		if (task.getId() == null)
			menu.findItem(R.id.menu_delete).setVisible(false);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{		
		boolean handled = true;

		switch(item.getItemId()) 
		{
		case R.id.menu_save:
			saveTask();
			break;
		case R.id.menu_delete:
			deleteTask();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	private void deleteTask() {
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setTitle(R.string.title_confirm_delete)
			.setMessage(R.string.message_confirm_delete)
			.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The server delete runs first, and the local row is removed only in
					// onSuccess, so a failed request leaves the local copy untouched.
					new ApiRequest<Void>(EditRemoteTaskActivity.this) {
						@Override
						public Void call() throws Exception {
							getApi().deleteTask(task.getId());
							return null;
						}
						@Override
						protected void onSuccess(Void t) throws Exception {
							super.onSuccess(t);
							// The category is read before the row is deleted so the result intent
							// can tell the list which category to refresh.
							int prevCategory = task.getCategory();
							remoteTaskDao.delete(task);
							ToastUtil.toastOnUiThread(EditRemoteTaskActivity.this, 
									R.string.message_success_delete_task);
							Intent intent = new Intent(EditRemoteTaskActivity.this, RemoteTaskListActivity.class);
							intent.putExtra("category_id", 
									prevCategory);							
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					}.execute();
				}
			}).setNegativeButton(android.R.string.cancel, null).create();
		dialog.show();
	}

	private void saveTask() 
	{
		final String summary = editSummary.getText().toString();
		final String description = editDescription.getText().toString();
		final int categoryId = categorySpinner.getSelectedItemPosition();

		task.setUpdated(new Date());
		task.setSummary(summary);
		task.setDescription(description);
		task.setCategory(categoryId);
		
		// Only for a new task created for another user does this record the current user as the
		// one who assigned it.
		if (task.getId() == null && task.getUserId() != getCurrentUserId())
			task.setAssignedFrom(getCurrentUserId());

		new ApiRequest<Long>(EditRemoteTaskActivity.this) {
			@Override
			public Long call() throws Exception {
				// The id stays null for edits, and onSuccess relies on that null to tell an edit
				// from an add.
				Long id = null;
				if (task.getId() == null) {
					id = getApi().addTask(task.getWorkgroupId(), task.getUserId(), 
							categoryId, summary, description);
				} else {
					getApi().editTask(task.getId(),	categoryId, summary, description);
				}

				return id;
			}

			@Override
			protected void onSuccess(Long id) throws Exception {
				super.onSuccess(id);
				// A newly added task takes its server id and also uses it as its sort order; for
				// example, id 42 gives taskorder 42.
				if (id != null) {
					task.setId(id);
					task.setTaskorder(id.longValue());
				}

				// insertOrReplace covers both cases, inserting a new row under the server id or
				// overwriting the edited one.
				remoteTaskDao.insertOrReplace(task);
				
				Intent intent = new Intent(EditRemoteTaskActivity.this, 
						RemoteTaskListActivity.class);
				// On the result path a done task carries no category extra.
				if (!task.getDone())
					intent.putExtra("category_id", 
							categoryId);

				if (getIntent().getBooleanExtra("for_result", false)) {
					setResult(Activity.RESULT_OK, intent);
					finish();
				} else {
					// This branch overwrites the earlier category_id with the same done-or-own
					// rule used for back navigation, and adds the workgroup and user so the list
					// opens in the right scope.
					bus.post(new OnSyncTasksCompletedEvent(categoryId));
					intent.putExtra("workgroup", task.getWorkgroup());
					intent.putExtra("user_id", task.getUserId());
					intent.putExtra("category_id",
							task.getDone() ? CategoriesDataSource.DONE_CATEGORY : task.getCategory());

					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					// FLAG_ACTIVITY_CLEAR_TASK exists only from API 11, so older devices get
					// FLAG_ACTIVITY_NEW_TASK alone.
					if (Build.VERSION.SDK_INT >= 11)
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

					new AuthActivityStartRequest.Builder(EditRemoteTaskActivity.this)
					.setStartActivityClass(RemoteTaskListActivity.class).setIntent(intent)
					.setClearBackStack(true).build().execute();
					finish();
				}
			}
		}.execute();
	}
}
