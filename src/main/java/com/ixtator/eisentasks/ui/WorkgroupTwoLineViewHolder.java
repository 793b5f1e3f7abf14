/*
 * Binds a workgroup row: the name goes on the first line and a membership label on the second.
 * Membership is chosen in this order: the local workgroup id gives LOCAL; the API user being the
 * leader gives LEADER; an invitation to this workgroup in that user's stored list gives INVITED;
 * anything else gives MEMBER.
 */
package com.ixtator.eisentasks.ui;

import android.view.View;
import android.widget.TextView;

import com.google.inject.Inject;
import com.madgag.android.listviews.ViewHolder;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.authenticator.ApiKeyProvider;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.InvitedTo;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.ui.activities.MainActivity;

import roboguice.RoboGuice;

public class WorkgroupTwoLineViewHolder implements ViewHolder<Workgroup> {
  
  private final TextView text1;
  private final TextView text2;
  
  @Inject private ApiKeyProvider api;
  @Inject private DaoSession dao;
  
  public WorkgroupTwoLineViewHolder(View view) {
    text1 = (TextView) view.findViewById(android.R.id.text1);
    text2 = (TextView) view.findViewById(android.R.id.text2);
    RoboGuice.getInjector(view.getContext()).injectMembers(this);
  }
  
  @Override
  public void updateViewFor(Workgroup workgroup) {
    text1.setText(workgroup.getName());
    Membership membership;
    // -5 is the id of the local workgroup
    if(workgroup.getId().equals(MainActivity.LOCAL_WORKGROUP)) {
    	membership = Membership.LOCAL;
    } else {
		// A null leader id goes straight to the invitation check.
		Long leader = workgroup.getLeaderId();
		Long currentUser = api.getUserId();
	    if(leader != null && leader.equals(currentUser)) {
	    	membership = Membership.LEADER;
	    } else {
	    	boolean isInvited=false;
	    	// iterate all invitations to check for the workgroup
	    	RemoteUser remoteUser = dao.getRemoteUserDao().load(currentUser);
	    	for(InvitedTo i:remoteUser.getInvitedToList()) {
	    		// Workgroup ids are compared by value: a user invited to groups 3 and 7 who views
	    		// group 7 gets INVITED.
	    		if(i.getWorkgroupId() == workgroup.getId().longValue()) {
	    			isInvited = true;
	    			break;
	    		}
	    	}
	    	if(isInvited) {
	    		membership = Membership.INVITED;
	    	} else {
	    		membership = Membership.MEMBER;
	    	}
	    }
    }
    
    // Every Membership value has a case, so text2 is rewritten on every bind, including for
    // recycled rows.
    switch(membership) {
    case INVITED:
    	text2.setText(R.string.membership_invited);
    	break;
    case MEMBER:
    	text2.setText(R.string.membership_member);
    	break;
    case LEADER:
    	text2.setText(R.string.membership_leader);
    	break;
    case LOCAL:
    	text2.setText(R.string.membership_local);
    	break;
    }
  }
  
  /**
   * Used only to pick the second-line text.
   */
  private enum Membership { INVITED, MEMBER, LEADER, LOCAL };
}
