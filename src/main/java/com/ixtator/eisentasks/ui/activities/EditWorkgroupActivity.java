/*
 * Creates or edits a workgroup. onCreate calls populateFields, which reloads the passed workgroup
 * from the local DB and fills the form. For a saved remote workgroup it then starts
 * drawMembersList, which lists members and pending invitations. Invite, uninvite, save and delete
 * each run an API request, and on success they update the local DAO tables and then redraw the
 * list or finish the activity. Drawing and clicking share memberList: each row's view ID is its
 * index in that list, so clicks and duplicate checks read the list that was last drawn. The bus is
 * registered only while the activity is resumed.
 */
package com.ixtator.eisentasks.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.google.inject.Inject;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.api.ApiService;
import com.ixtator.eisentasks.api.sync.SyncAllRequest;
import com.ixtator.eisentasks.api.sync.SyncWorkgroupsRequest;
import com.ixtator.eisentasks.authenticator.ApiKeyProvider;
import com.ixtator.eisentasks.core.TwoLine;
import com.ixtator.eisentasks.core.TwoLineArrayAdapter;
import com.ixtator.eisentasks.daogen.DaoSession;
import com.ixtator.eisentasks.daogen.InvitedTo;
import com.ixtator.eisentasks.daogen.InvitedToDao;
import com.ixtator.eisentasks.daogen.MemberOf;
import com.ixtator.eisentasks.daogen.MemberOfDao;
import com.ixtator.eisentasks.daogen.RemoteUser;
import com.ixtator.eisentasks.daogen.RemoteUserDao;
import com.ixtator.eisentasks.daogen.Workgroup;
import com.ixtator.eisentasks.daogen.WorkgroupDao;
import com.ixtator.eisentasks.events.OnSyncAllCompletedEvent;
import com.ixtator.eisentasks.ui.ToastUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import roboguice.inject.InjectExtra;
import roboguice.inject.InjectView;
import roboguice.util.Ln;
import roboguice.util.RoboAsyncTask;

/**
 * Activity to create or edit a workgroup, using the workgroup details layout
 */
public class EditWorkgroupActivity extends BaseAuthActivity {

	public EditWorkgroupActivity() {
		// Hands the workgroup detail layout and a true flag to BaseAuthActivity, which interprets
		// them.
		super(R.layout.workgroup_detail, true);
	}

	@Inject private ApiKeyProvider keyProvider;
	@Inject private DaoSession dao;
	@Inject private Bus bus;
	/**
	 * Comes from the start intent under "workgroup". populateFields swaps it for the DB copy when
	 * it has an ID, and SaveWorkgroupRequest gives it an ID after creation.
	 */
	@InjectExtra("workgroup") private Workgroup mWorkgroup;
	
	@InjectView(R.id.workgroup_title) private EditText name;
	@InjectView(R.id.workgroup_team) private CheckBox teamCheckBox;
	@InjectView(R.id.invite_hint) private TextView textInviteHint; 
	@InjectView(R.id.textview_add_member) private AutoCompleteTextView textMember;
	
	@InjectView(R.id.members) private LinearLayout membersLayout;
	@InjectView(R.id.list_members) private LinearLayout membersList;

	private WorkgroupDao workgroupDao;
	private RemoteUserDao userDao;
	private ArrayAdapter<TwoLine> autoCompleteAdapter; 
	/**
	 * Other known remote users, without the current one, offered as suggestions in the add-member
	 * field.
	 */
	private List<TwoLine> autoCompleteAdapterSource = new ArrayList<TwoLine>();
	/**
	 * Rows currently drawn in membersList. A row's view ID is its index here, so this list is
	 * replaced only together with a redraw, as in drawMembersList's onSuccess.
	 */
	private List<TwoLine> memberList = new LinkedList<TwoLine>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackActivity(ManageWorkgroupsActivity.class);
		workgroupDao = dao.getWorkgroupDao();
		userDao = dao.getRemoteUserDao();
		
		
	    // Must run before the ID checks below, because it reloads mWorkgroup from the DB and they
	    // should test the stored workgroup.
	    populateFields();
		// A new workgroup (no ID) or the local one gets the name field focused and no member list.
		if (mWorkgroup.getId() == null || mWorkgroup.getId() == MainActivity.LOCAL_WORKGROUP) {
	    	//new workgroup request focus in textview
	    	name.requestFocus();
	    	// showSoftInput is posted 200 ms later instead of being called at once, so it runs
	    	// after the focused view has been laid out.
	    	name.postDelayed(new Runnable() {
				 @Override
				public void run() {
				     InputMethodManager keyboard = (InputMethodManager)
				     EditWorkgroupActivity.this.getSystemService(Context.INPUT_METHOD_SERVICE);
				     keyboard.showSoftInput(name, 0);
				 }
				}, 200);
	    } else {
	    	if(mWorkgroup.getId() != null && mWorkgroup.getId() != MainActivity.LOCAL_WORKGROUP){
	    		drawMembersList();
	    	}
	    }
		    
	}

	@Override
	protected void onResume() {
		super.onResume();
		// While registered, OnSyncAllCompletedEvent reaches this activity and redraws the list.
		// onPause unregisters to keep the pair balanced.
		bus.register(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		bus.unregister(this);
	}
	
	/**
	 * draw members and pending invitations into view
	 */
	private void drawMembersList(){
		// Members are read on a background thread into this run's own list. onSuccess, on the main
		// thread, makes it memberList and builds the views from it.
		new RoboAsyncTask<Void>(this) {

			// Taken on the main thread in onPreExecute and used later in onSuccess.
			private LayoutInflater inflater;
			// Filled by call on the background thread. Each run has its own list, so rows from two
			// runs are never mixed.
			private List<TwoLine> items = new LinkedList<TwoLine>();
			
			@Override
			protected void onPreExecute() throws Exception {
				super.onPreExecute();
				//reset member list
				mWorkgroup.resetInvitedToList();
				mWorkgroup.resetMemberOfList();
				// The cached relation lists are reset so they are queried again from the DB.
				inflater = getLayoutInflater();
			}

			@Override
			public Void call() throws Exception {
				// ID of the signed-in user. Rows for this user are skipped in both loops.
				Long userId = keyProvider.getUserId();
				
				//put invited users into list
				TwoLine item;
				// Invitations are added first, so they get the lower indexes. Their toggle flag is
				// true, and both the click handler and uninvite use that flag to tell them apart
				// from members.
				for(InvitedTo invitedTo : mWorkgroup.getInvitedToList()){
					if(invitedTo.getUserId() != userId){
						RemoteUser user = invitedTo.getRemoteUser();
						// An entry whose remote user can't be resolved gets no row.
						if (user != null) {
							item = new TwoLine(user.getId(), getString(R.string.user_invited, user.getName()), user.getEmail(), true);
							items.add(item);	
						}
					}
				}
				//put workgroup members into list
				for(MemberOf memberOf : mWorkgroup.getMemberOfList()){
					if(memberOf.getUserId() != userId){
						RemoteUser user = memberOf.getRemoteUser();
						if (user != null) {
							// Member rows carry toggle false and show the plain name, while
							// invitation rows wrap the name in the user_invited string.
							item = new TwoLine(user.getId(), user.getName(), user.getEmail(), false);
							items.add(item);	
						}
					}
				}
				return null;
			}

			@Override
			protected void onSuccess(Void v) throws Exception {
				super.onSuccess(v);
				// Old rows are removed before memberList is swapped, so every view ID that exists
				// matches an index in the new list.
				membersList.removeAllViews();
				memberList = items;
				View vi;
				TextView text1, text2;
				for(TwoLine item : memberList){
					//populate list view 
					vi = inflater.inflate(R.layout.list_item_2, null);
					text1 = (TextView)vi.findViewById(android.R.id.text1);
					text2 = (TextView)vi.findViewById(android.R.id.text2);
					text1.setText(item.getLine1());
					text2.setText(item.getLine2());
					//view ID is the item's index in memberList
					vi.setId(memberList.indexOf(item));
					vi.setOnClickListener(onMemberClickListener);
					membersList.addView(vi);
				}
			}
		}.execute();
	}
	
	@Subscribe
	public void OnSyncAllCompletedEvent(OnSyncAllCompletedEvent e){
		Ln.v("Got SyncAllCompletedEvent");
		drawMembersList();
	}

	private View.OnClickListener onMemberClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Recovers the row from the view ID set in drawMembersList. The item is final so the
			// dialog callback can use it.
			final TwoLine item = memberList.get(v.getId());
			// true for a pending invitation and false for a member; it picks the dialog wording.
			boolean invited = item.getToggle();
			//ask if user is sure
			AlertDialog.Builder builder = new AlertDialog.Builder(EditWorkgroupActivity.this);
			builder
				.setTitle(invited?"Uninvite user":"Remove user")
				.setMessage(invited?
						"Do you really want to uninvite user "+item.getLine2() :
						"Do you really want to remove user "+item.getLine2()+"? All it's tasks in this workgroup will be deleted permanently! Be careful.")
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Runs only after the user confirms; cancel just dismisses the dialog.
						uninvite(item);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
		}
	};
	
	/**
	 * Removes the user on the server first, then deletes the local rows and redraws. If the API
	 * call throws, the loops below never run, so the local DB is left unchanged.
	 */
	private void uninvite(final TwoLine item){
		new ApiRequest<Void>(this) {
			
			@Override
			public Void call() throws Exception {
				getApi().uninviteMember(mWorkgroup.getId(), item.getId());
				// The row's toggle picks the table: invitation rows delete InvitedTo entries and
				// member rows delete MemberOf entries. In both cases only entries whose workgroup
				// ID equals this workgroup's are deleted.
				if(item.getToggle()){
					//remove invitedTo from dao
					for(InvitedTo i :dao.getRemoteUserDao().load(item.getId()).getInvitedToList()){
						if(mWorkgroup.getId().equals(i.getWorkgroupId())){
							dao.getInvitedToDao().deleteByKey(i.getId());
							Ln.d("Deleted invitedTo...");
						}
					}
				} else {
					for(MemberOf m : dao.getRemoteUserDao().load(item.getId()).getMemberOfList()){
						if(mWorkgroup.getId().equals(m.getWorkgroupId())){
							dao.getMemberOfDao().deleteByKey(m.getId());
							Ln.d("Deleted memberOf...");
						}
					}
				}
				return null;
			}
			
			@Override
			protected void onSuccess(Void aVoid) throws Exception {
				super.onSuccess(aVoid);
				// Redraws from the DB so that the removed row and its index disappear.
				drawMembersList();
				ToastUtil.toastOnUiThread(getContext(),"User uninvited successfully");
			}

		}.execute();
	}
	
	/**
	 * Populate fields on load (workgroup name, type, visibility, member autocomplete and title)
	 */
    private void populateFields() {
    	// Only a stored workgroup is reloaded and named. A new one keeps the passed object and an
    	// empty name field.
    	if (mWorkgroup.getId() != null) {
    		//refresh: in case of pending invitations that have been accepted, else User would not be found
    		mWorkgroup = workgroupDao.load(mWorkgroup.getId());
    		mWorkgroup.refresh();
    		name.setText(mWorkgroup.getName());
    	}
    	// Defaults the type to "boss", so the equals call below never sees null.
    	if (mWorkgroup.getType() == null) {
    		mWorkgroup.setType("boss");
    	}
    	teamCheckBox.setChecked(mWorkgroup.getType().equals("team"));
    	
    	// Hide other fields on new Workgroups by default
    	if (mWorkgroup.getId() == null || mWorkgroup.getId() == MainActivity.LOCAL_WORKGROUP) {
    		membersLayout.setVisibility(View.GONE);
    		teamCheckBox.setVisibility(View.GONE);
    	}
    	//show textInviteHint on creation only
    	if (mWorkgroup.getId() != null) {
    		textInviteHint.setVisibility(View.GONE);
    	}
    	//populate autocomplete dropdown for add member textEdit
    	//populate list if workgroup remote (= not local)
    	if (mWorkgroup.getId() == null || mWorkgroup.getId() != MainActivity.LOCAL_WORKGROUP) {
	    	for (RemoteUser u : userDao.loadAll()) {
	    		// IDs are compared with equals, so the current user is never offered as a
	    		// suggestion.
	    		if (!u.getId().equals(getCurrentUserId())) { //hide current user for selection
	    			TwoLine item = new TwoLine(u.getId(), u.getName(), u.getEmail());
	    			autoCompleteAdapterSource.add(item);
	    		}
	    	}	    
	    	
	    	autoCompleteAdapter = new TwoLineArrayAdapter(this, 
	    			android.R.layout.simple_list_item_2, autoCompleteAdapterSource);
	    	textMember.setAdapter(autoCompleteAdapter);
    	}
    	
    	//set page title
    	if (mWorkgroup.getId() == null) {
    		setTitle(R.string.add_workgroup);
    	} else {
    		setTitle(mWorkgroup.getName());
    	}
    }
    
    /**
     * Add member to invitedTo list.
     * @param v
     */
    public void inviteMember(View v) {
    	// Lowercased with Locale.US so the device locale can't change letters such as the Turkish
    	// dotted and dotless i.
    	final String newEmail = textMember.getText().toString().toLowerCase(Locale.US);
		if ((TextUtils.isEmpty(newEmail))||
    			!newEmail.contains("@")||
    			!newEmail.contains(".")) {
    		Toast.makeText(EditWorkgroupActivity.this, R.string.message_enter_valid_email, Toast.LENGTH_LONG).show();
    		return;
    	} else {
    		//check for duplicate in invitedTo member list
    		for(TwoLine item : memberList){
    			// Compares against the second line of each drawn row, which holds the email, so an
    			// address already listed as a member or invitation is refused.
    			if(item.getLine2().equals(newEmail)){
    				Toast.makeText(EditWorkgroupActivity.this, R.string.message_email_duplicate, Toast.LENGTH_LONG).show();
    				return;
    			}
    		}
    		//check for self add
    		if(newEmail.equals(userDao.load(getCurrentUserId()).getEmail())){
    			Toast.makeText(EditWorkgroupActivity.this, R.string.message_self_added, Toast.LENGTH_LONG).show();
	    		return;
    		}
    	}
		
		// Invite member, then add it to the local DB and redraw the member list
		new ApiRequest<RemoteUser>(this) {
			@Override
			public RemoteUser call() throws Exception {
	    		// The server returns the invited user, which onSuccess then stores.
	    		return getApi().inviteMemberByMail(mWorkgroup.getId(), newEmail);
			}
			
			@Override
    		protected void onSuccess(RemoteUser user) throws Exception {
    			super.onSuccess(user);
    			textMember.setText("");
    			
    			// Update the DB
    			RemoteUserDao userDao = dao.getRemoteUserDao();
    			// Uses insertOrReplace because the user may already be stored. A new InvitedTo row
    			// then links the user to this workgroup before the list is redrawn from the DB.
    			userDao.insertOrReplace(user);
    			InvitedToDao invitedToDao = dao.getInvitedToDao();
    			InvitedTo newInvitedTo = new InvitedTo();
    			newInvitedTo.setRemoteUser(user);
    			newInvitedTo.setWorkgroup(mWorkgroup);
    			invitedToDao.insert(newInvitedTo);
    			
    			drawMembersList();
    			
    			Toast.makeText(EditWorkgroupActivity.this, 
    					String.format(getString(R.string.message_add_email_succeeded), newEmail),
    					Toast.LENGTH_LONG)
    				.show();
    		}
		}.execute();
    }

    /**
     * Save workgroup locally or via API
     */
    private void saveWorkgroup() {
    	mWorkgroup.setName(name.getText().toString());
    	mWorkgroup.setType(teamCheckBox.isChecked() ? "team" : "boss");
    	
    	// Only the local workgroup is written straight to the DB and closes the activity. A new or
    	// remote workgroup goes through SaveWorkgroupRequest.
    	if (mWorkgroup.getId() != null && mWorkgroup.getId() == MainActivity.LOCAL_WORKGROUP) {
    		//save workgroup locally
    		workgroupDao.insertOrReplace(mWorkgroup);
        	setResult(RESULT_OK);
            finish();
    	} else {
	        SaveWorkgroupRequest task = new SaveWorkgroupRequest(this);
	        task.execute();
    	}
    }
    
    private void deleteWorkgroup() {
        // Nothing is deleted until the user confirms. The local row is removed only after the API
        // call succeeds; then OnSyncWorkgroupsCompleted is posted on the bus and the activity
        // finishes with RESULT_OK.
        AlertDialog dialog = new AlertDialog.Builder(this)
        		.setTitle(R.string.title_confirm_delete)
                .setMessage(R.string.message_confirm_delete_workgroup)
                .setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ApiRequest<Void>(EditWorkgroupActivity.this) {
							@Override
							public Void call() throws Exception {
								getApi().deleteWorkgroup(mWorkgroup.getId());
								return null;
							}
							
							@Override
							protected void onSuccess(Void t) throws Exception {
								super.onSuccess(t);
								workgroupDao.delete(mWorkgroup);
								ToastUtil.toastOnUiThread(EditWorkgroupActivity.this, R.string.message_delete_workgroup_succeeded);
								bus.post(new SyncWorkgroupsRequest.OnSyncWorkgroupsCompleted());
								EditWorkgroupActivity.this.setResult(RESULT_OK);
								EditWorkgroupActivity.this.finish();
							}
						}.execute();
					}
				}).setNegativeButton(android.R.string.cancel, null)
                .create();
        dialog.show();
    }

    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.listmenu_edit, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// A workgroup without an ID has nothing to delete, so the delete item is hidden.
		if (mWorkgroup.getId() == null) {
			menu.findItem(R.id.menu_delete).setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Save and delete are handled here. Any other item goes to the base class, and its result
		// is returned.
		boolean handled = true;
		switch(item.getItemId()) {
		case R.id.menu_save:
			saveWorkgroup();
			break;
		case R.id.menu_delete:
			deleteWorkgroup();
			break;
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
    
    
    /**
     * Wrapper class for saving a workgroup. If editing existing workgroup (workgroup.getId() != null),
     * then update workgroup via API and in local DB. If new workgroup, then create it via API to acquire
     * the workgroup ID, then save to local DB.
     */
    private class SaveWorkgroupRequest extends ApiRequest<Long>{

    	protected SaveWorkgroupRequest(Activity activity) {
			super(activity);
    	}
    	    	
		@Override
		public Long call() throws Exception {
			ApiService api = getApi();
			
			//update or insert workgroup via API
			Long id;
			// Creating returns the ID the server assigns, while updating reuses the current one,
			// so onSuccess always receives the ID to store.
			if (mWorkgroup.getId() == null) {
				id = api.createWorkgroup(mWorkgroup.getName(), mWorkgroup.getType());
			} else {
				api.updateWorkgroup(mWorkgroup.getId(), mWorkgroup.getName(), mWorkgroup.getType());
				id = mWorkgroup.getId();
			}
			return id;
		}
		@Override
		protected void onSuccess(Long id) throws Exception {
			super.onSuccess(id);
			Ln.d("Success in SaveWorkgroupTask -> saving workgroups to DB");
			
			// call never sets the ID, so a null ID here means the workgroup was just created.
			if (mWorkgroup.getId() == null) {
				// Insert workgroup
				Ln.d("Insert Workgroup locally (" +id+")");
				mWorkgroup.setId(id);
				mWorkgroup.setDeleted(false);
				mWorkgroup.setInvited(false);
				// The creator becomes the leader and, through the new MemberOf row, the first
				// member.
				mWorkgroup.setLeaderId(getCurrentUserId());
				workgroupDao.insertOrReplace(mWorkgroup);
				
				MemberOfDao memberOfDao = dao.getMemberOfDao();
				MemberOf newMemberOf = new MemberOf();
				newMemberOf.setUserId(getCurrentUserId());
				newMemberOf.setWorkgroup(mWorkgroup);
				memberOfDao.insert(newMemberOf);
				
				//recreate activity to update actionbar
				Intent intent = getIntent();
				// The stored workgroup, now carrying its ID, replaces the extra, so the restarted
				// activity opens in edit mode with the delete item shown.
				intent.putExtra("workgroup", mWorkgroup);
				EditWorkgroupActivity.this.finish();
				startActivity(intent);
			} else {
				// update workgroup and process result
				workgroupDao.update(mWorkgroup);
				
				// Sync everything, then redraw the member list and close
				new SyncAllRequest(EditWorkgroupActivity.this) {
					@Override
					protected void onSyncSucceeded() {
						super.onSyncSucceeded();
						//draw memberList on workgroup saved
						drawMembersList();
						EditWorkgroupActivity.this.setResult(RESULT_OK);
						EditWorkgroupActivity.this.finish();
					}
				}.execute();
			}
		}
    }
}
