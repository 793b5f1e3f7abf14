/*
 * Edits or creates the local task passed in the task extra. onCreate fills the summary,
 * description and category spinner, opens the keyboard on the summary, and points the home button
 * at the local task list on the task's page. Saving writes the fields back, stores the task and
 * returns RESULT_OK. Deleting asks for confirmation first and returns the previous category. A
 * task with a null id counts as new, which changes the title and hides delete.
 */
package com.ixtator.eisentasks.ui.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.core.CategoriesDataSource;
import com.ixtator.eisentasks.ads.KissMyAdsView;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.LocalTask;
import com.ixtator.eisentasks.daogen.LocalTaskDao;
import com.ixtator.eisentasks.ui.ToastUtil;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;

public class EditLocalTaskActivity extends BaseActivity {
	@InjectView(R.id.ads_view) private KissMyAdsView adsView;
	@Inject private DaoSession dao;
	private LocalTaskDao localTaskDao;

	@InjectExtra("task") private LocalTask task;

	@InjectView(R.id.categorySpinner) private Spinner categorySpinner;
	@InjectView(R.id.todo_edit_description) private EditText editDescription;
	@InjectView(R.id.todo_edit_summary) private EditText editSummary;

	public EditLocalTaskActivity() {
		super(R.layout.task_detail, true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// TODO: make dynamic for when opened from other places then localtaskactivity
		Intent backIntent = new Intent(this, LocalTaskListActivity.class);
		// Done tasks are listed on the done page, so the back target opens that page instead of
		// the task's own category.
		backIntent.putExtra("category_id", (task.getDone() ? CategoriesDataSource.DONE_CATEGORY : task.getCategory()));
		backIntent.putExtra("user_id", task.getUserId());
		// the local workgroup
		backIntent.putExtra("workgroup", dao.getWorkgroupDao().load(MainActivity.LOCAL_WORKGROUP));
		this.setBackActivity(LocalTaskListActivity.class, backIntent);

		// Category values serve directly as spinner positions; saveTask reads the position back as
		// the category.
		categorySpinner.setSelection(task.getCategory());
		
		localTaskDao = dao.getLocalTaskDao();

		editSummary.setText(task.getSummary());
		// Shows the soft keyboard for the summary through a runnable posted to run 200 ms after
		// creation.
		editSummary.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(editSummary, 0);
			};
		}, 200);

		editDescription.setText(task.getDescription());

		if (task.getId() == null) {
			setTitle(R.string.new_task);
		} else {
			setTitle(R.string.edit_task);
		}
		
		adsView.loadAd();
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		getSupportMenuInflater().inflate(R.menu.listmenu_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (task.getId() == null) {
			// new task, nothing to delete
			MenuItem deleteItem = menu.findItem(R.id.menu_delete);
			deleteItem.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_save:
			saveTask();
			break;
		case R.id.menu_delete:
			deleteTask();
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void deleteTask() {
		AlertDialog dialog = new AlertDialog.Builder(EditLocalTaskActivity.this)
				.setTitle(R.string.title_confirm_delete)
				.setMessage(R.string.message_confirm_delete)
				.setPositiveButton(R.string.delete,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Read before the delete and sent back, so the list can reopen on
								// the page the task was on.
								int prevCategory = task.getCategory();
								localTaskDao.delete(task);

								ToastUtil.toastOnUiThread(EditLocalTaskActivity.this, R.string.message_success_delete_task);

								Intent intent = new Intent(EditLocalTaskActivity.this, LocalTaskListActivity.class);
								intent.putExtra("category_id", prevCategory);

								EditLocalTaskActivity.this.setResult(RESULT_OK, intent);
								finish();
							}
						})
				.setNegativeButton(android.R.string.cancel, null).create();

		dialog.show();
	}

	public void saveTask() {
		String summary = editSummary.getText().toString();
		String description = editDescription.getText().toString();
		// The spinner position becomes the category, the same mapping onCreate uses when selecting
		// it.
		int categoryId = categorySpinner.getSelectedItemPosition();
		task.setSummary(summary);
		task.setDescription(description);
		task.setCategory(categoryId);

		// store first so a new task has an id, then use that id as its order
		boolean isNew = task.getId() == null;
		localTaskDao.insertOrReplace(task);
		// isNew is taken before insertOrReplace, which gives a new task its id. A new task stored
		// with id 12 gets taskorder 12 through a second write, and an existing task keeps its
		// order.
		if (isNew) {
			task.setTaskorder(task.getId());
			task.update();
		}

		Intent intent = new Intent(EditLocalTaskActivity.this, LocalTaskListActivity.class);
		// Done tasks send no category_id, so the list is not pointed at the edited category.
		if (!task.getDone()) {
			intent.putExtra("category_id", categoryId);
		}

		this.setResult(RESULT_OK, intent);
		finish();
	}
}
