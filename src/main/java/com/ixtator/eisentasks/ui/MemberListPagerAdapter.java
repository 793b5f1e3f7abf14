/*
 * Pages the members of one workgroup, each page a fragment for that member's categories.
 * setWorkgroup must run before paging. It loads the member list and moves the current user's entry
 * to the front, or marks the adapter as invited, which shows a single invitation page. refresh()
 * reloads the workgroup from the database and reruns setWorkgroup. A static map records the first
 * position at which each permitted user was paged, so getItemPosition can answer for a Long user
 * id.
 */
package com.ixtator.eisentasks.ui;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.google.inject.Inject;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.MemberOf;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.daogen.WorkgroupDao;
import com.ixtator.eisentasks.ui.fragments.CategoriesFragment;
import com.ixtator.eisentasks.ui.fragments.InvitedToWorkgroupFragment;
import com.ixtator.eisentasks.ui.fragments.PermissionDeniedFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import roboguice.util.Ln;

public class MemberListPagerAdapter extends CustomPagerAdapter {

	private Workgroup workgroup;
	private List<MemberOf> membersOf;
	private Long currentUser;
	@Inject private DaoSession dao;
	private WorkgroupDao workgroupDao;
	private boolean invited = false;
	/**
	 * Static, so it outlives any one adapter; it is cleared only when setWorkgroup sees a
	 * workgroup id different from lastWorkgroupId.
	 */
	private static Map<Long, Integer> idPosMapping = new HashMap<Long, Integer>();
	private static Long lastWorkgroupId;
	private Context ctx;
	
	public MemberListPagerAdapter(Context context, FragmentManager fm) {
		super(context, fm);
		ctx = context;
	}
	
	public void setWorkgroup(Workgroup currentWorkgroup, long currentUser) {
		long currentWorkgroupId = currentWorkgroup.getId();
		// Skips reloading the same workgroup; refresh() sets membersOf to null first to force a
		// reload.
		if(workgroup != null && workgroup.getId() == currentWorkgroupId && membersOf != null) {
			return;
		}
		// lastWorkgroupId is unboxed here, so ids are compared by value.
		if(lastWorkgroupId != null && lastWorkgroupId != currentWorkgroupId) {
			idPosMapping.clear();
		}
		lastWorkgroupId = currentWorkgroupId;
		this.workgroup = currentWorkgroup;
		this.currentUser = currentUser;
		workgroupDao = dao.getWorkgroupDao();

		if(!workgroup.getInvited()) {
			// possibly swap so current user is at the beginning
			invited = false;
			membersOf = workgroup.getMemberOfList();
			// Example: members [A, B, C] with C current become [C, B, A]; if the current user is
			// already first, nothing moves.
			int position=0;
			for(MemberOf cur:membersOf) {
				if(position != 0 && cur.getUserId() == currentUser) {
					Ln.v("Swap position "+position+" with 0");
					MemberOf tmp = membersOf.get(0);
					membersOf.set(0, cur);
					membersOf.set(position, tmp);
					break;
				}
				position++;
			}
		} else {
			invited = true;
		}
	}
	
	@Override
	public void refresh() {

		try {
			// A null load means the workgroup was deleted, and the adapter then keeps its previous
			// state.
			Workgroup potentiallyDeletedWorkgroup = workgroupDao.load(workgroup.getId());
			if( potentiallyDeletedWorkgroup != null) { // only if workgroup still exists
				workgroupDao.refresh(workgroup);
				invited = workgroup.getInvited();
				// Reloads the member list and puts the current user first again.
				workgroup.resetMemberOfList();
				membersOf = null;
				setWorkgroup(workgroup, currentUser);
			}
		} catch(Exception e) {
			Ln.e(e, "Exception on refresh");
			// do NOT crash
		}
	}

	public long getIdForPosition(int position) {
		// Not necessary for this adapter ...
		return 0;
	}
	
	@Override
	public Fragment getItem(int position) {
		Fragment fragment;
		// Matches getCount, which reports exactly one page in these cases.
		if (invited || membersOf==null) { // no workgroups or invited to a workgroup
				fragment = InvitedToWorkgroupFragment.newInstance(workgroup);
				
		} else {
			MemberOf item = membersOf.get(position);
			long positionUser = item.getUserId();
			// Users always see their own page; other pages are shown only in team workgroups or to
			// the leader. Everyone else gets PermissionDeniedFragment, and those positions are not
			// recorded in idPosMapping.
			if (positionUser == currentUser || workgroup.getType().equals("team") || workgroup.getLeaderId().equals(currentUser)) {
				if(!idPosMapping.containsKey(positionUser)) {
					idPosMapping.put(positionUser, position);
				}
				fragment = CategoriesFragment.newInstance(positionUser, item.getWorkgroup());
			} else {
				fragment = PermissionDeniedFragment.newInstance();
			}
		}
		return fragment;
	}

	@Override
	public int getItemPosition(Object object) {
		// Only Long objects are looked up; anything else, or an unrecorded id, falls back to the
		// superclass's POSITION_NONE.
		Integer position = object instanceof Long ? getItemPosition((Long) object) : null;
		return position != null ? position : super.getItemPosition(object);
	}
	
	public Integer getItemPosition(Long userId) {
		if(!idPosMapping.containsKey(userId)) {
			return null;
		}
		return idPosMapping.get(userId);
	}
	
	@Override
	public int getCount() {
		// return 1 if invited, even if member of lists is null
		return (invited || membersOf==null) ? 1 : membersOf.size();
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The invitation page takes its title from resources, and member pages use the remote
		// user's name.
		return (invited||membersOf==null) ? ctx.getString(R.string.invitation) : membersOf.get(position).getRemoteUser().getName();
	}


}
