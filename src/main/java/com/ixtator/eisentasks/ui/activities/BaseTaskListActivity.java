/*
 * Builds a category pager from the injected workgroup, user id and ownership flag, opens it at the
 * category_id extra, and refreshes it when a child screen returns RESULT_OK. Subclasses supply the
 * title, the ownership flag and the actions behind the add-task and clear-done menu items. The
 * menu hides add-task for non-owners, hides sync for the local workgroup and shows clear-done only
 * on the last page.
 */
package com.ixtator.eisentasks.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AdapterView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.viewpagerindicator.TitlePageIndicator;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.ads.KissMyAdsView;
import com.ixtator.eisentasks.api.sync.SyncTasksRequest;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.events.OnTaskDoneToggleEvent;
import com.ixtator.eisentasks.ui.CategoriesPagerAdapter;
import com.ixtator.eisentasks.ui.fragments.AskForCleanTaskDialogFragment;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Ln;

/**
 * Base activity for the task list activities, showing the tasks per category
 * in a pager.
 */
public abstract class BaseTaskListActivity extends BaseActivity {
	@InjectView(R.id.ads_view) private KissMyAdsView adsView;
	
	@InjectView(R.id.categories_pager) protected ViewPager pager;
	@InjectView(R.id.categories_pager_titles) private TitlePageIndicator pagerIndicator;

	private CategoriesPagerAdapter pagerAdapter;

	/**
	 * Passes the long-pressed list item to onListItemLongClick; its return value tells the list
	 * whether the press was consumed.
	 */
	public AdapterView.OnItemLongClickListener onLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			return onListItemLongClick(parent.getItemAtPosition(position));
		}
	};

	protected abstract String getActivityTitle();

	protected abstract boolean isOwner();

	@Inject
	protected DaoSession dao;
	/**
	 * Taken from the intent extras; categoryId is used directly as the index of the first page
	 * shown.
	 */
	@InjectExtra("category_id") protected int categoryId;
	@InjectExtra("user_id") protected long userId;
	@InjectExtra("workgroup") protected Workgroup workgroup;

	public BaseTaskListActivity() {
		super(R.layout.memberlists, true);
	}

	protected void preOnCreateHook() {
	}

	protected abstract void clearDoneTasks();

	protected abstract void setTaskDone(OnTaskDoneToggleEvent event);

	protected abstract void addTaskMenuAction();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs after the layout is set and before the pager adapter is built, so a subclass can
		// prepare state that the adapter reads.
		preOnCreateHook();

		pagerAdapter = new CategoriesPagerAdapter(this,
				getSupportFragmentManager(), workgroup, userId,
					isOwner());
		pagerAdapter.setWorkgroup(workgroup);
		pager.setAdapter(pagerAdapter);

		pagerIndicator.setViewPager(pager);
		pager.setCurrentItem(categoryId);

		setTitle(getActivityTitle());
		
		adsView.loadAd();
	}

	/**
	 * A null position keeps the current page, and the indicator is told to redraw its titles for
	 * the rebuilt adapter.
	 */
	protected void refreshList(Integer position) {
		Ln.d("refreshing tasklist");
		pagerAdapter.refreshAdapter();
		if (position != null) {
			pager.setCurrentItem(position, true);
		}
		pagerIndicator.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int req_code, int result_code, Intent intent) {
		Ln.d("Got activity result: " + result_code);

		switch (result_code) {
		case RESULT_OK:
			// An intent with category_id 2 refreshes and scrolls to page 2. An intent without the
			// extra yields -1 and keeps the page. A null intent leaves 0, so the pager scrolls to
			// page 0. Other result codes do nothing.
			int prevCategory = 0;
			if (intent != null) {
				prevCategory = intent.getIntExtra("category_id", -1);
			} else {
				Ln.i("Didn't got previous category...");
			}

			refreshList(prevCategory == -1 ? null : prevCategory);

			break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem clearDoneItem = menu.findItem(R.id.menu_clearDone);
		// Clear-done shows only on the last page: with 4 pages it is visible at index 3, since 3 +
		// 1 is not less than 4.
		if (pager.getCurrentItem() + 1 < pager.getAdapter().getCount()) {
			clearDoneItem.setVisible(false);
		} else {
			clearDoneItem.setVisible(true);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.listmenu_tasklist, menu);

		MenuItem addTaskButton = menu.findItem(R.id.menu_addTask);
		MenuItem syncItem = menu.findItem(R.id.menu_sync);

		if (isOwner()) {
			addTaskButton.setVisible(true);
		} else {
			addTaskButton.setVisible(false);
		}

		// the local workgroup is not synced
		if (workgroup.getId() == MainActivity.LOCAL_WORKGROUP) {
			syncItem.setVisible(false);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menu_sync:
			new SyncTasksRequest(BaseTaskListActivity.this).execute();
			break;

		case R.id.menu_addTask:
			addTaskMenuAction();
			break;

		case R.id.menu_clearDone:
			askForClearDoneTasks();
			break;

		default:
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	private void askForClearDoneTasks() {
		// clearDoneTasks runs only if the user confirms in the dialog.
		AskForCleanTaskDialogFragment newFragment = AskForCleanTaskDialogFragment.newInstance(
				new AskForCleanTaskDialogFragment.OnConfirmListener() {
			private static final long serialVersionUID = 329006201750844115L;

			@Override
			public void onConfirm() {
				clearDoneTasks();
			}
		});
		newFragment.show(getSupportFragmentManager(), "dialog");
	}

	/**
	 * callback function
	 * 
	 * @param item
	 */
	protected boolean onListItemLongClick(Object item) {
		return false;
	}
}
