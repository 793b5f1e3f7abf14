/*
 * Builds the logout confirmation dialog. The fragment form gets ApiKeyProvider by injection and
 * delegates to createDialogOnly. The static form can be shown by any Activity, given a provider.
 * Only the positive button acts, by calling logout.
 */
package com.ixtator.eisentasks.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.google.inject.Inject;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.authenticator.ApiKeyProvider;

import roboguice.fragment.RoboDialogFragment;

/**
 * Asks before logging out. A confirmation removes the account through ApiKeyProvider.logout();
 * the account authenticator then clears the account's data.
 */
public class ConfirmLogoutDialogFragment extends RoboDialogFragment {

	/**
	 * Filled by RoboGuice injection, which onCreateDialog relies on.
	 */
	@Inject
	private ApiKeyProvider keyProvider;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return createDialogOnly(getActivity(), keyProvider);
	}

	/**
	 * The same dialog without a fragment, for activities that are no FragmentActivity.
	 */
	public static AlertDialog createDialogOnly(Activity activity, final ApiKeyProvider keyProvider) {
		// keyProvider is captured by the click handler, so it must be non-null when the user
		// confirms, not when the dialog is built.
		return new AlertDialog.Builder(activity)
				.setTitle(R.string.menu_logout)
				.setMessage(R.string.message_confirm_logout)
				.setPositiveButton(R.string.yes_logout, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						// This is the only path that logs out. Cancel just dismisses.
						keyProvider.logout();
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}

}
