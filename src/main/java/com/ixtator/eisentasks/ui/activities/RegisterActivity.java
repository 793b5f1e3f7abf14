/*
 * Registration form. register checks the fields in order and toasts only the first rule that
 * fails. Only when every check passes does it send the API registration call. On success it
 * returns the entered email with RESULT_OK and finishes.
 */
package com.ixtator.eisentasks.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.ui.ToastUtil;

import roboguice.inject.InjectView;

public class RegisterActivity extends BaseActivity {

	
	@InjectView(R.id.button_register) Button buttonRegister;
	@InjectView(R.id.edit_name) EditText editName;
	@InjectView(R.id.edit_email) EditText editEmail;

	@InjectView(R.id.edit_password) EditText editPassword;
	@InjectView(R.id.edit_password_confirm) EditText editPasswordConfirm;
	/**
	 * Kept as fields so that the background call and onSuccess can read the values after register
	 * has returned.
	 */
	private String name;
	private String email;
	private String password;

	public RegisterActivity() {
		super(R.layout.register, true);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.register);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up navigation cancels the registration, but the event is still passed to the base class.
		case android.R.id.home:
			setResult(RESULT_CANCELED);
			finish();
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void register(View v) {
		name = editName.getText().toString();
		email = editEmail.getText().toString();
		password = editPassword.getText().toString();
		if (name.length() < 5) {
			Toast.makeText(RegisterActivity.this, R.string.message_register_enter_5_characters,
					Toast.LENGTH_LONG).show();
		} else if (TextUtils.isEmpty(email) || !email.contains("@") || !email.contains(".")) {
			Toast.makeText(RegisterActivity.this, R.string.message_enter_valid_email,
					Toast.LENGTH_LONG).show();
			
		} else if (password.length() < 5) {
				Toast.makeText(RegisterActivity.this, R.string.message_password_length_insufficient,
						Toast.LENGTH_LONG).show();
			
		} else if (!password.equals(editPasswordConfirm.getText().toString())) {
			Toast.makeText(RegisterActivity.this, R.string.message_password_confirmation_wrong,
					Toast.LENGTH_LONG).show();
		} else 
		new ApiRequest<Void>(this) {
			
			@Override
			public Void call() throws Exception {
				getApi().register(email, password, name);
				return null;
			}
			
			@Override
			protected void onSuccess(Void t) throws Exception {
				super.onSuccess(t);
				ToastUtil.toastOnUiThread(RegisterActivity.this, R.string.message_register_succeeded);
				// The result intent carries the registered email back to the calling activity.
				Intent intent = new Intent();
				intent.putExtra("email", email);
				setResult(RESULT_OK, intent);
				finish();
			}
		}.execute();
	}
}
