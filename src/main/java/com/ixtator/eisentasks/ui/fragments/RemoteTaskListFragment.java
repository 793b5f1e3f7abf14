package com.ixtator.eisentasks.ui.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.madgag.android.listviews.ReflectiveHolderFactory;
import com.madgag.android.listviews.ViewHoldingListAdapter;
import com.madgag.android.listviews.ViewInflator;
import com.mobeta.android.dslv.DragSortListView;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.api.AuthActivityStartRequest;
import com.ixtator.eisentasks.core.CategoriesDataSource;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.daogen.RemoteTaskDao;
import com.ixtator.eisentasks.events.OnSyncTasksCompletedEvent;
import com.ixtator.eisentasks.ui.AsyncLoader;
import com.ixtator.eisentasks.ui.RemoteTaskViewHolder;
import com.ixtator.eisentasks.ui.TaskListAdapter;
import com.ixtator.eisentasks.ui.TaskListView;
import com.ixtator.eisentasks.ui.activities.BaseTaskListActivity;
import com.ixtator.eisentasks.ui.activities.EditRemoteTaskActivity;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

import roboguice.util.Ln;

/**
 * The Class RemoteTaskListFragment. Used in pager adapter to show a certain list of
 * tasks in a category and for a user.
 */
public class RemoteTaskListFragment extends ListLoadingFragment<RemoteTask> {

	private RemoteTaskDao taskDao;

	private int categoryId;

	/* (non-Javadoc)
	 * @see android.support.v4.app.Fragment#onActivityCreated(android.os.Bundle)
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		/* extract userId and categoryId from bundle - set via adapter */
		Bundle args = getArguments();
		// workgroup_id and owner also come from the adapter's arguments. A missing owner flag
		// reads as false and gives the read-only behaviour.
		workgroupId = args.getLong("workgroup_id");
		categoryId  = args.getInt("category_id");
		userId 		= args.getLong("user_id");
		owner 		= args.getBoolean("owner");

		/* add drop listener to remote task list */
		TaskListView listView = (TaskListView) getListView();
		listView.setCacheColorHint(getResources().getColor(
				android.R.color.transparent));
		listView.setFastScrollEnabled(true);
		// Only owners get a clickable list, drag reordering and the host's long-click handler.
		listView.setClickable(owner);
		
		if (owner) {
			listView.setDropListener(dropListener);
			Activity activity = getActivity();
			if (activity instanceof BaseTaskListActivity) {
				listView.setOnItemLongClickListener(((BaseTaskListActivity) activity).onLongClickListener);
			} else {
				Ln.e("TaskListFragment not started from TaskListActitivity");
			}
		}
		
		taskDao = dao.getRemoteTaskDao();
	}

	private long workgroupId;
	private long userId;
	private boolean owner;

	@Inject
	private DaoSession dao;

	@Inject
	private Bus bus;

	@Override
	public void onResume() {
		super.onResume();
		// The fragment receives bus events only between onResume and onPause. A sync that finishes
		// while it is paused triggers no refresh.
		bus.register(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		bus.unregister(this);
	}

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

	@Subscribe
	public void OnTaskSyncCompletedEvent(OnSyncTasksCompletedEvent e) {
		// The OnTaskSyncCompletedEvent was fired and therefore we know our remote tasks have been
		// synced. Now it is time to refresh the list adapter.
		Ln.d("Got SyncTasksCompleted event");
		// Reload the list from the database once remote tasks have been synced.
		refresh();
	}
	
	/* (non-Javadoc)
	 * @see android.support.v4.app.LoaderManager.LoaderCallbacks#onCreateLoader(int, android.os.Bundle)
	 */
	@Override
	public Loader<List<RemoteTask>> onCreateLoader(int id, Bundle args) {
		return new AsyncLoader<List<RemoteTask>>(getActivity()) {

			/* (non-Javadoc)
			 * @see com.ixtator.eisentasks.ui.AsyncLoader#loadInBackground()
			 */
			@Override
			public List<RemoteTask> loadInBackground() {
				Ln.d("Loading category: " + categoryId + " user: " + userId);
				QueryBuilder<RemoteTask> qb = taskDao.queryBuilder();
				
				/* category 4 lists the tasks that are done */
				if (categoryId == CategoriesDataSource.DONE_CATEGORY) {
					// Every query is scoped to both workgroup and user. Category 4 shows done
					// tasks of any category.
					qb.where(RemoteTaskDao.Properties.WorkgroupId.eq(workgroupId),
							 RemoteTaskDao.Properties.UserId.eq(userId),
							 RemoteTaskDao.Properties.Done.eq(true));
				} else {
					qb.where(RemoteTaskDao.Properties.WorkgroupId.eq(workgroupId), 
							 RemoteTaskDao.Properties.Category.eq(categoryId),
							 RemoteTaskDao.Properties.UserId.eq(userId),
							 RemoteTaskDao.Properties.Done.eq(false));
				}
				// The highest taskorder comes first, matching the midpoint rules in the drop
				// listener.
				qb.orderDesc(RemoteTaskDao.Properties.Taskorder);

				return qb.list();
			}

		};
	}

	/**
	 * adapterFor.
	 *
	 * @param items the items
	 * @return the view holding list adapter for remote tasks
	 */
	@Override
	protected ViewHoldingListAdapter<RemoteTask> adapterFor(
			List<RemoteTask> items) {
		// The owner flag is passed to the adapter, so non-owners get the adapter in its non-owner
		// mode.
		return new TaskListAdapter<RemoteTask>(
				getActivity(), items, 
				ViewInflator.viewInflatorFor(getActivity(), R.layout.tasklist_item),
				ReflectiveHolderFactory.reflectiveFactoryFor(RemoteTaskViewHolder.class), owner);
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
				final ViewHoldingListAdapter<RemoteTask> adapter = (ViewHoldingListAdapter<RemoteTask>) getListAdapter();

				// Final because the request callbacks below update this same entity.
				final RemoteTask curTask = adapter.getItem(from);

				boolean moveUp = from > to ? true : false;

				/** on moveUp there seems to be an offset of 1 */
				to = (moveUp) ? to - 1 : to;

				// A drop at the top makes to -1, leaving no item above; the new order is then the
				// first item's order + 0.5.
				RemoteTask afterItem = (to >= 0) ? adapter.getItem(to) : null;
				/** moving before first item */
				final double tempOrder;
				if (afterItem == null) {
					tempOrder = adapter.getItem(0).getTaskorder() + 0.5;
				} else {
					double afterTaskOrder = afterItem.getTaskorder();
					// With an item below the slot, take the midpoint, e.g. 5.0 and 3.0 give 4.0.
					// Without one, take afterTaskOrder - 0.5.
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

				// backup the original order in case we fail to update it
				// online
				final double backupOrder = curTask.getTaskorder();

				// temporarily set new order and update local order
				curTask.setTaskorder(tempOrder);
				// The local write happens before the request so the list shows the new position
				// immediately.
				taskDao.update(curTask);

				// refresh list adapter
				refresh();

				// index before the neighbouring task whose id is sent along;
				// falls back to 0 when the task was moved to the end
				final int position = (to + 1 < adapter.getCount()) ? to : 0;
				// Read now, on the main thread, before the reload started above replaces the list.
				final long afterId = adapter.getItem(position + 1).getId();

				// update order online
				new ApiRequest<Double>(getActivity()) {

					@Override
					public Double call() throws Exception {
						// Sends the moved task and the task at position + 1. For example, with 5
						// items and to = 2 the neighbour is index 3; with to = 4 (the end)
						// position is 0 and the neighbour is index 1.
						return getApi().orderTask(curTask.getId(), afterId);
					}

					@Override
					protected void onSuccess(Double taskOrder) throws Exception {
						super.onSuccess(taskOrder);

						// update task order locally
						Ln.d("Successfully update new listorder online!");
						// The server's order value replaces the temporary midpoint.
						curTask.setTaskorder(taskOrder);
						taskDao.update(curTask);
					}

					@Override
					protected void onException(Exception e)
							throws RuntimeException {

						// Roll back to the stored order before the base class handles the error.
						resetTask();
						super.onException(e);
					}

					@Override
					protected void onInterrupted(Exception e) {
						// An interrupted request is rolled back the same way as a failed one.
						resetTask();
						super.onInterrupted(e);
					}

					/**
					 * restores the old order value which we kept as backup
					 */
					private void resetTask() {
						// Restore the order read before the drop and persist it, so the local list
						// matches the server again.
						curTask.setTaskorder(backupOrder);
						taskDao.update(curTask);

						// refresh list adapter
						refresh();
					}

				}.execute();
			}
		}
	};

	/* (non-Javadoc)
	 * @see android.support.v4.app.ListFragment#onListItemClick(android.widget.ListView, android.view.View, int, long)
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		RemoteTask task = (RemoteTask) l.getItemAtPosition(position);
		// Owners open the editor through an authenticated start request. Everyone else gets a
		// read-only dialog.
		if (owner) {
			Intent intent = new Intent(getActivity(), EditRemoteTaskActivity.class);
			intent.putExtra("task", task);
			new AuthActivityStartRequest.Builder(getActivity()).setIntent(intent)
															.setRequestCode(0)
															.build()
															.execute();
		} else {
			// Custom Dialog
			final Dialog dialog = new Dialog(getActivity());
			dialog.setContentView(R.layout.task_dialog);
			// Falls back to the title "Task" when the task has no summary.
			dialog.setTitle((task.getSummary() != null) ? task.getSummary() : "Task" );
	 
			// set the custom dialog components - text and button
			TextView text = (TextView) dialog.findViewById(R.id.text);
			text.setText(task.getDescription());
	 
			Button closeButton = (Button) dialog.findViewById(R.id.button_close);
			// if button is clicked, close the custom dialog
			closeButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});
	 
			// The dialog closes only through the close button or the usual back and outside-touch
			// behaviour.
			dialog.show();			
		}
	}

	/**
	 * Instantiates a new task list fragment.
	 */
	public RemoteTaskListFragment() {
		super(false, false);
	}

}
