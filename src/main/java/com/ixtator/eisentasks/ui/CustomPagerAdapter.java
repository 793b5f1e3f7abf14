/*
 * Base pager adapter: refreshAdapter() lets a subclass reload its data in refresh(), then notifies
 * the pager; getItemPosition returns POSITION_NONE by default, so every page is recreated.
 */
package com.ixtator.eisentasks.ui;

import android.content.Context;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import roboguice.RoboGuice;

public abstract class CustomPagerAdapter extends FragmentStatePagerAdapter {

	public CustomPagerAdapter(Context context, FragmentManager fm) {
		super(fm);
		RoboGuice.getInjector(context).injectMembers(this);
	}

	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
	
	protected abstract void refresh();
	
	public void refreshAdapter() {
		refresh();
		notifyDataSetChanged();
	}
}
