/*
 * Screen for managing workgroups, with the main activity as its back target. Its add action opens
 * the workgroup editor with a new empty Workgroup through an authenticated start request using
 * request code 1. Every other item is passed to the base class.
 */
package com.ixtator.eisentasks.ui.activities;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.AuthActivityStartRequest;
import com.ixtator.eisentasks.daogen.Workgroup;

public class ManageWorkgroupsActivity extends BaseActivity {

	
	public ManageWorkgroupsActivity() {
		super(R.layout.workgroup_manager, false);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackActivity(MainActivity.class);
		setTitle(R.string.menu_manageworkgroups);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.listmenu_workgroup_manager, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;
		switch (item.getItemId()) {
		case R.id.menu_addWorkgroup:
			Intent intent = new Intent(this, EditWorkgroupActivity.class);
			intent.putExtra("workgroup", new Workgroup());
			// The editor is started through AuthActivityStartRequest, not directly, with request
			// code 1 set for its result.
			new AuthActivityStartRequest.Builder(this).setIntent(intent).setRequestCode(1).build().execute();
            break;
			
		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;
	}
	
	

}
