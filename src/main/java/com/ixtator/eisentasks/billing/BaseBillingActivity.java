/*
 * Gives store screens a billing helper whose lifetime follows the activity: the helper is created
 * and started in onCreate, a successful setup calls the subclass's setupFinished, and onDestroy
 * disposes of it. On a failed setup the problem is only logged and setupFinished is never called,
 * so subclasses must not use the helper before that callback.
 */
package com.ixtator.eisentasks.billing;

import android.os.Bundle;

import com.ixtator.eisentasks.billing.utils.IabHelper;
import com.ixtator.eisentasks.billing.utils.IabResult;
import com.ixtator.eisentasks.ui.activities.BaseActivity;

import roboguice.util.Ln;

/**
 * Base of the store screen: sets up the billing helper in onCreate, calls setupFinished once the
 * setup succeeded, and disposes of the helper when destroyed.
 */
public abstract class BaseBillingActivity extends BaseActivity {

	protected IabHelper	mHelper;

	public BaseBillingActivity (int contentViewId, boolean updateBar) {
		super(contentViewId, updateBar);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mHelper = new IabHelper();
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished (IabResult result) {
				if (result.isFailure()) {
					Ln.e("Problem setting up in-app billing: " + result);
					return;
				}
				setupFinished();
			}
		});
	}

	@Override
	protected void onDestroy () {
		super.onDestroy();
		// Covers an onDestroy that runs before onCreate got as far as creating the helper.
		if (mHelper != null) {
			mHelper.dispose();
		}
	}

	/**
	 * Called once the billing helper is set up; the helper may be used from then on.
	 */
	protected abstract void setupFinished ();
}
