/*
 * Shows one user's local tasks for one category as a drag-sortable list. The done category instead
 * lists all of that user's finished tasks. onActivityCreated reads the user and category ids from
 * the fragment arguments and obtains the task DAO, which the background loader and the drop
 * listener both use afterwards. The loader sorts tasks by descending taskorder, so a higher order
 * value sits nearer the top. Dropping a row gives it an order value between its new neighbours,
 * saves it and reloads the list; tapping a row opens the task in the edit activity.
 */
package com.ixtator.eisentasks.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.inject.Inject;
import com.madgag.android.listviews.ReflectiveHolderFactory;
import com.madgag.android.listviews.ViewHoldingListAdapter;
import com.madgag.android.listviews.ViewInflator;
import com.mobeta.android.dslv.DragSortListView;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.core.CategoriesDataSource;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.LocalTask;
import com.ixtator.eisentasks.daogen.LocalTaskDao;
import com.ixtator.eisentasks.ui.AsyncLoader;
import com.ixtator.eisentasks.ui.LocalTaskViewHolder;
import com.ixtator.eisentasks.ui.TaskListAdapter;
import com.ixtator.eisentasks.ui.TaskListView;
import com.ixtator.eisentasks.ui.activities.BaseTaskListActivity;
import com.ixtator.eisentasks.ui.activities.EditLocalTaskActivity;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import roboguice.util.Ln;

/**
 * The Class LocalTaskListFragment. Used in pager adapter to show a certain list of
 * tasks in a category and for a user.
 */
public class LocalTaskListFragment extends ListLoadingFragment<LocalTask> {

	/**
	 * Assigned in onActivityCreated and null before that, so the loader and drop listener rely on
	 * that callback having run first.
	 */
	private LocalTaskDao taskDao;

	private int categoryId;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/* extract userId and categoryId from bundle - set via adapter */
		Bundle args = getArguments();
		// A missing key yields 0 from the Bundle rather than failing, so an unset category or user
		// silently queries for id 0.
		categoryId = args.getInt("category_id");
		userId = args.getLong("user_id");

		/* add drop listener to local task list */
		TaskListView listView = (TaskListView) getListView();
		listView.setCacheColorHint(getResources().getColor(
				android.R.color.transparent));
		listView.setFastScrollEnabled(true);
		listView.setDropListener(dropListener);

		Activity activity = getActivity();
		// The long-click handler belongs to the host activity; any other host leaves long clicks
		// unhandled and only logs an error.
		if (activity instanceof BaseTaskListActivity) {
			listView.setOnItemLongClickListener(((BaseTaskListActivity) activity).onLongClickListener);
		} else {
			Ln.e("TaskListFragment not started from TaskListActitivity");
		}

		taskDao = dao.getLocalTaskDao();
	}

	private long userId;

	@Inject
	private DaoSession dao;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater, android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.tasklist_content, container, false);
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onDestroyView()
	 */
	@Override
	public void onDestroyView() {
		setListAdapter(null);
		super.onDestroyView();
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<List<LocalTask>> onCreateLoader(int id, Bundle args) {
		return new AsyncLoader<List<LocalTask>>(getActivity()) {

			/* (non-Javadoc)
			 * @see com.ixtator.eisentasks.ui.AsyncLoader#loadInBackground()
			 */
			@Override
			public List<LocalTask> loadInBackground() {
				Ln.d("Loading category: " + categoryId + " user: " + userId);
				QueryBuilder<LocalTask> qb = taskDao.queryBuilder();
				
				/* category 4 lists the tasks that are done */
				if (categoryId == CategoriesDataSource.DONE_CATEGORY) {
					// Finished tasks are filtered only by user, so they appear here whatever their
					// category.
					qb.where(LocalTaskDao.Properties.UserId.eq(userId), 
							 LocalTaskDao.Properties.Done.eq(true));
				} else {
					qb.where(LocalTaskDao.Properties.Category.eq(categoryId),
							 LocalTaskDao.Properties.UserId.eq(userId),
							 LocalTaskDao.Properties.Done.eq(false));
				}
				// Descending order puts the largest taskorder first; dropListener relies on this
				// when it adds or subtracts 0.5 to move a task to the top or bottom.
				qb.orderDesc(LocalTaskDao.Properties.Taskorder);

				return qb.list();
			}

		};
	}

	/**
	 * adapterFor.
	 *
	 * @param items the items
	 * @return the view holding list adapter for local tasks
	 */
	@Override
	protected ViewHoldingListAdapter<LocalTask> adapterFor(
			List<LocalTask> items) {
		return new TaskListAdapter<LocalTask>(
				getActivity(), items, 
				ViewInflator.viewInflatorFor(getActivity(), R.layout.tasklist_item),
				ReflectiveHolderFactory.reflectiveFactoryFor(LocalTaskViewHolder.class), true);
	}

	/**
	 * Drop listener for drag-n-drop list reordering. Called from
	 * DragSortListView.
	 */
	private DragSortListView.DropListener dropListener = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			Ln.d("DROPPED from " + from + " to " + to);

			if (from != to) {
				@SuppressWarnings("unchecked")
				TaskListAdapter<LocalTask> adapter = (TaskListAdapter<LocalTask>) getListAdapter();

				// On an upward drag the target index is reduced by one so that afterItem is the
				// row that ends up just above the moved task; a drop at index 0 thus gives -1 and
				// no afterItem.
				boolean moveUp = from > to ? true : false;
				LocalTask curTask = adapter.getItem(from);

				/** on moveUp there seems to be an offset of 1 */
				to = (moveUp) ? to - 1 : to;

				LocalTask afterItem = (to >= 0) ? adapter.getItem(to) : null;
				/** moving before first item */
				double tempOrder = 0.0;
				// With orders 5.0, 4.0, 3.0, dragging row 1 to 0 gives to = -1, so the new order
				// is 5.0 + 0.5 = 5.5 and the task rises to the top.
				if (afterItem == null) {
					tempOrder = adapter.getItem(0).getTaskorder() + 0.5;
				} else {
					double afterTaskOrder = afterItem.getTaskorder();
					// If a row follows afterItem, the new value lies midway between the two:
					// dragging row 2 to 1 gives to = 0 and 5.0 - |5.0 - 4.0| / 2 = 4.5. Otherwise
					// afterItem is last, e.g. dragging row 0 to 2 gives 3.0 - 0.5 = 2.5.
					if (adapter.getCount() > to + 1) {
						tempOrder = afterTaskOrder
								- Math.abs(afterTaskOrder
										- adapter.getItem(to + 1)
												.getTaskorder()) / 2;
					} else {
						/* moving after last item */
						tempOrder = afterTaskOrder - 0.5;
					}
				}

				curTask.setTaskorder(tempOrder);
				// The new order is saved before refresh so that the reload reads it and the list
				// shows the task in its new place.
				taskDao.update(curTask);
				refresh();
			}
		}
	};

	/* (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// The whole task goes into the intent as an extra, so LocalTask must be a type putExtra
		// accepts; the edit activity is started for a result with request code 0.
		Intent intent = new Intent(getActivity(), EditLocalTaskActivity.class);
		LocalTask task = (LocalTask) l.getItemAtPosition(position);
		intent.putExtra("task", task);
		startActivityForResult(intent, 0);
	}

	/**
	 * Instantiates a new task list fragment.
	 */
	public LocalTaskListFragment() {
		super(false, false);
	}

}
