package com.ixtator.eisentasks.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.inject.Inject;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.LocalUser;
import com.ixtator.eisentasks.daogen.LocalUserDao;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.daogen.WorkgroupDao;
import com.ixtator.eisentasks.ui.activities.MainActivity;
import com.ixtator.eisentasks.ui.fragments.CategoriesFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocalMemberListPagerAdapter extends CustomPagerAdapter {

	private int mCount;
	@Inject private DaoSession dao;
	private LocalUserDao localUserDao;
	private List<LocalUser> users;
	private Workgroup localWorkgroup;
	/**
	 * Static, so entries outlive this adapter and are shared by all instances; refresh() clears
	 * them when the user list reloads.
	 */
	private static Map<Long, Integer> idPosMapping = new HashMap<Long, Integer>();
	
	public LocalMemberListPagerAdapter(Context context, FragmentManager fm) {
		super(context, fm);
	}

	/**
	 * Guice calls this method during the superclass constructor's injection, after it has set the
	 * dao field.
	 */
	@Inject
	public void init() {
		localUserDao = dao.getLocalUserDao();
		WorkgroupDao workgroupDao = dao.getWorkgroupDao();
		
		// -5 is the id of the local workgroup
		localWorkgroup = workgroupDao.load(MainActivity.LOCAL_WORKGROUP);
		users = localUserDao.loadAll();
		mCount = users.size();
	}
	
	public long getIdForPosition(int position) {
		return users.get(position).getId();
	}
	
	@Override
	public Fragment getItem(int position) {
		long posUserId = users.get(position).getId();
		// Only the first position seen for each user since the last refresh is kept.
		if(!idPosMapping.containsKey(posUserId)) {
			idPosMapping.put(posUserId, position);
		}
		return CategoriesFragment.newInstance(posUserId, localWorkgroup);
	}

	@Override
	public int getItemPosition(Object object) {
		// Only a Long user id maps to a recorded position; anything else falls back to
		// POSITION_NONE.
		Integer position = object instanceof Long ? getItemPosition((Long) object) : null;
		return position != null ? position : super.getItemPosition(object);
	}
	
	/**
	 * @param userId
	 * @return Adapter position corresponding to passed user for this workgroup. null if it has not been created
	 * yet.
	 */
	public Integer getItemPosition(Long userId) {
		if(!idPosMapping.containsKey(userId)) {
			return null;
		}
		return idPosMapping.get(userId);
	}
	
	@Override
	public int getCount() {
		return mCount;
	}

	@Override
	public void refresh() {
		idPosMapping.clear();
		users = localUserDao.loadAll();
		mCount = users.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Guards against a title request past the end of the list, e.g. after a refresh shrank it.
		return users.size() > position ? users.get(position).getName() : "Unknown";
	}
}
