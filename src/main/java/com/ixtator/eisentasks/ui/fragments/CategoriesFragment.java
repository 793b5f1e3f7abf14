/*
 * Builds the category screen for one workgroup. Each category from CategoriesDataSource is bound
 * to a view in the layout by its resource id, shows a count of matching tasks, and opens the task
 * list for that category when tapped. Counts come from the local task table when the workgroup is
 * the local one and from the remote task table otherwise; the same split decides which list
 * activity is started. The user id and workgroup arrive as fragment arguments and are read in
 * onCreate, before onCreateView needs them.
 */
package com.ixtator.eisentasks.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.rtyley.android.sherlock.roboguice.fragment.RoboSherlockFragment;
import com.google.inject.Inject;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.AuthActivityStartRequest;
import com.ixtator.eisentasks.core.CategoriesDataSource;
import com.ixtator.eisentasks.core.Category;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.LocalTask;
import com.ixtator.eisentasks.daogen.LocalTaskDao;
import com.ixtator.eisentasks.daogen.RemoteTask;
import com.ixtator.eisentasks.daogen.RemoteTaskDao;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.ui.activities.LocalTaskListActivity;
import com.ixtator.eisentasks.ui.activities.MainActivity;
import com.ixtator.eisentasks.ui.activities.RemoteTaskListActivity;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

public class CategoriesFragment extends RoboSherlockFragment implements
		View.OnClickListener {

	/**
	 * Arguments are kept in a Bundle so onCreate can restore userId and workgroup when the
	 * framework recreates the fragment.
	 */
	public static CategoriesFragment newInstance(long userId,
			Workgroup workgroup) {
		CategoriesFragment f = new CategoriesFragment();

		Bundle args = new Bundle();
		args.putLong("user_id", userId);
		args.putSerializable("workgroup", workgroup);
		f.setArguments(args);
		return f;
	}

	private long userId;
	private Workgroup workgroup;

	@Inject
	CategoriesDataSource categorySource;

	/**
	 * Filled in onCreateView and read again in onClick to map a tapped view back to its position
	 * in the list.
	 */
	private List<Category> categories;

	@Inject
	DaoSession dao;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		workgroup = (Workgroup) args.getSerializable("workgroup");
		userId = args.getLong("user_id");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.categories, container, false);

		categories = categorySource.getAllCategories();
		for (Category item : categories) {

			// Each category's resource id names the view to bind here, and onClick uses the same
			// id to find which category was tapped.
			View v = view.findViewById(item.getRes());
			v.setOnClickListener(this);
			TextView countView = (TextView) v.findViewWithTag("counter");
			// Workgroup id -5 stands for the local, personal task list
			if (workgroup.getId() == MainActivity.LOCAL_WORKGROUP) {

				LocalTaskDao localTaskDao = dao.getLocalTaskDao();
				QueryBuilder<LocalTask> qb = localTaskDao.queryBuilder();
				// The done category counts every finished task of the user regardless of category;
				// every other category counts only its unfinished tasks.
				if (item.getId() == CategoriesDataSource.DONE_CATEGORY) {
					qb.where(LocalTaskDao.Properties.UserId.eq(userId), LocalTaskDao.Properties.Done
							.eq(true));
				} else {
					qb.where(LocalTaskDao.Properties.Category.eq(item.getId()),
							LocalTaskDao.Properties.UserId.eq(userId),
							LocalTaskDao.Properties.Done.eq(false));
				}
				// Only the number of matching rows is used, so the rows are counted, not loaded.
				if (countView != null)
					countView.setText(Long.toString(qb.count()));

			} else {

				RemoteTaskDao remoteTaskDao = dao.getRemoteTaskDao();

				QueryBuilder<RemoteTask> qb = remoteTaskDao.queryBuilder();
				// Remote counts also filter on the workgroup id, so tasks the same user has in
				// other workgroups are not counted.
				if (item.getId() == CategoriesDataSource.DONE_CATEGORY) {
					qb.where(RemoteTaskDao.Properties.Done.eq(true),
							RemoteTaskDao.Properties.UserId.eq(userId),
							RemoteTaskDao.Properties.WorkgroupId.eq(workgroup
									.getId()));
				} else {
					qb.where(
							RemoteTaskDao.Properties.Category.eq(item.getId()),
							RemoteTaskDao.Properties.UserId.eq(userId),
							RemoteTaskDao.Properties.WorkgroupId.eq(workgroup
									.getId()),
							RemoteTaskDao.Properties.Done.eq(false));
				}
				if (countView != null)
					countView.setText(Long.toString(qb.count()));

			}

		}
		return view;
	}

	@Override
	public void onClick(View v) {
		// Clicks from views of any other type are ignored.
		if (v instanceof RelativeLayout) {

			Intent taskListIntent;
			if (workgroup.getId() == MainActivity.LOCAL_WORKGROUP) {
				taskListIntent = new Intent(getActivity(),
						LocalTaskListActivity.class);
			} else {
				taskListIntent = new Intent(getActivity(),
						RemoteTaskListActivity.class);
			}
			// Finds the position of the tapped view in categories by comparing resource ids; that
			// position is sent as category_id.
			int i = 0;
			for (i = 0; i < categories.size(); i++) {
				if (categories.get(i).getRes() == v.getId())
					break;
			}
			taskListIntent.putExtra("category_id", i);

			taskListIntent.putExtra("user_id", userId);
			taskListIntent.putExtra("workgroup", workgroup);
			// The remote list is started through AuthActivityStartRequest, while the local list is
			// started directly.
			if (workgroup.getId() == MainActivity.LOCAL_WORKGROUP) {
				startActivity(taskListIntent);
			} else {
				new AuthActivityStartRequest.Builder(getActivity())
						.setIntent(taskListIntent).build().execute();
			}
		}
	}
}
