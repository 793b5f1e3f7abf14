/*
 * Pages one task-list fragment per category for a given workgroup and user. The category list is
 * read from the injected CategoriesDataSource when the adapter is built. Each page gets a new
 * fragment whose arguments carry the workgroup id, user id, page index and owner flag. The local
 * workgroup gets a LocalTaskListFragment, and any other workgroup gets a RemoteTaskListFragment.
 */
package com.ixtator.eisentasks.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.inject.Inject;
import com.ixtator.eisentasks.core.CategoriesDataSource;
import com.ixtator.eisentasks.core.Category;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.ui.activities.MainActivity;
import com.ixtator.eisentasks.ui.fragments.LocalTaskListFragment;
import com.ixtator.eisentasks.ui.fragments.RemoteTaskListFragment;

import java.util.List;

import roboguice.RoboGuice;

public class CategoriesPagerAdapter extends CustomPagerAdapter {
	
	private List<Category> categories;
	private Workgroup workgroup;
	private long userId;
	private boolean owner;
	@Inject private CategoriesDataSource categorySource;
	
	public CategoriesPagerAdapter(Context context, FragmentManager fm, Workgroup workgroup, long userId, boolean owner) {
		super(context, fm);
		this.workgroup = workgroup;
		this.userId = userId;
		this.owner = owner;
		// categorySource must be injected here, because init() on the next line reads it.
		RoboGuice.getInjector(context).injectMembers(this);
		init();
	}

	public void init() {
		categories = categorySource.getAllCategories();
	}
			
	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		Bundle bundle = new Bundle();

		long workgroupId = workgroup.getId();
		bundle.putLong("workgroup_id", workgroupId);
		bundle.putLong("user_id", userId);
		// The page index is passed as the category id, so page 2 yields category_id 2.
		bundle.putInt("category_id", position);
		bundle.putBoolean("owner", owner);

		// -5 is the id of the local workgroup
		if(workgroupId == MainActivity.LOCAL_WORKGROUP) {
			fragment = new LocalTaskListFragment();
		} else {
			fragment = new RemoteTaskListFragment();
		}
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return categories.get(position).getShortTitle();
	}

	/**
	 * The category list stays as init() loaded it; refreshAdapter still rebuilds pages, because
	 * the superclass reports every item as POSITION_NONE.
	 */
	@Override
	protected void refresh() {
		// nothing
	}

	/**
	 * Only fragments created by getItem after this call see the new user or workgroup.
	 */
	public void setUser(long userId) {
		this.userId = userId;
	}

	public void setWorkgroup(Workgroup workgroup) {
		this.workgroup = workgroup;
	}	
}
