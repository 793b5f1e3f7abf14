/*
 * Runs the store screen where a user buys the PRO subscription through the in-app billing helper
 * or starts a trial through the API. Once billing setup finishes, it queries the inventory for
 * SKU_PRO. If the SKU is already owned, the purchase goes to server validation, then is consumed,
 * then the subscription state is synced from the server. If it is not owned, the price and the buy
 * and try buttons are shown. Buttons are disabled while a request runs and re-enabled or swapped
 * for the verify button in the callbacks.
 */
package com.ixtator.eisentasks.billing;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.ixtator.eisentasks.R;
import com.ixtator.eisentasks.api.ApiRequest;
import com.ixtator.eisentasks.api.ApiService;
import com.ixtator.eisentasks.api.sync.SyncSubscriptionRequest;
import com.ixtator.eisentasks.authenticator.ApiKeyProvider;
import com.ixtator.eisentasks.billing.utils.IabHelper;
import com.ixtator.eisentasks.billing.utils.IabResult;
import com.ixtator.eisentasks.billing.utils.Inventory;
import com.ixtator.eisentasks.billing.utils.Purchase;
import com.ixtator.eisentasks.billing.utils.SkuDetails;
import com.ixtator.eisentasks.ui.ToastUtil;

import java.util.LinkedList;
import java.util.List;

import roboguice.inject.InjectView;
import roboguice.util.Ln;

public class StoreActivity extends BaseBillingActivity {

	/**
	 * Product id used for the inventory query, the purchase flow, the server validation call and
	 * the check on finished purchases.
	 */
	public final String		SKU_PRO			= "pro1";
	/**
	 * Request code passed to launchPurchaseFlow; the purchase result comes back through
	 * onActivityResult, where mHelper gets it first.
	 */
	private final int		REQUEST_CODE_PRO		= 1000;

	@InjectView (R.id.button_buy_pro)
	private Button			btnPro;

	@InjectView (R.id.button_try_pro)
	private Button			btnTry;

	@InjectView (R.id.button_verify_pro)
	private Button			btnVerify;

	@InjectView (R.id.pricetag)
	private TextView		tvPriceTag;

	@Inject
	private SubscriptionManager	subManager;

	@Inject
	private ApiKeyProvider	keyProvider;

	public StoreActivity () {
		super(R.layout.store, true);
	}

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setBackActivity();
		// Users who are already PRO get a message and the screen is closed instead of showing the
		// store.
		if (subManager.getState() == SubscriptionManager.SubscriptionState.PRO) {
			ToastUtil.toastOnUiThread(this, R.string.message_already_pro);
			finish();
		}
	}

	/**
	 * On failure the result is only logged and the buttons are not revealed. An owned SKU_PRO is
	 * validated instead of being offered again. Otherwise the price tag and the buy and try
	 * buttons are shown and enabled.
	 */
	IabHelper.QueryInventoryFinishedListener	mQueryFinishedListener	= new IabHelper.QueryInventoryFinishedListener() {

																			@Override
																			public void onQueryInventoryFinished (
																					IabResult result, Inventory inventory) {
																				if (result.isFailure()) {
																					Ln.e("Result was failure",
																							result);
																				} else if (inventory.hasPurchase(SKU_PRO)) {
																					Ln.d("Inventory has SKU_PRO => validate...");
																					Purchase proPurchase = inventory
																							.getPurchase(SKU_PRO);
																					validatePurchase(proPurchase);
																				} else {
																					SkuDetails priceDetails = inventory
																							.getSkuDetails(SKU_PRO);
																					// When the query returned no details for SKU_PRO, a
																					// fixed text is shown; otherwise the price is
																					// formatted into R.string.pricetag.
																					String priceTag = (priceDetails == null) ? "- supercheap"
																							: getString(
																									R.string.pricetag,
																									priceDetails
																											.getPrice());

																					tvPriceTag.setText(priceTag);
																					tvPriceTag
																							.setVisibility(View.VISIBLE);
																					btnPro.setVisibility(View.VISIBLE);
																					btnPro.setEnabled(true);
																					btnTry.setVisibility(View.VISIBLE);
																					btnTry.setEnabled(true);
																				}
																			}
																		};
	/**
	 * On failure all three buttons are re-enabled so the user can retry. On success, only a
	 * purchase whose SKU equals SKU_PRO goes on to validation; any other SKU is ignored.
	 */
	IabHelper.OnIabPurchaseFinishedListener		mPurchaseFinishedListener	= new IabHelper.OnIabPurchaseFinishedListener() {
																			@Override
																			public void onIabPurchaseFinished (
																					IabResult result, Purchase info) {
																				Ln.d("mPurchaseFinishedListener called with "
																						+ info
																						+ " and "
																						+ result);
																				if (result.isFailure()) {
																					Ln.d("Error purchasing: " + result);
																					if (result.getResponse() != -1005) {
																						// No toast when the user cancelled the purchase.
																						ToastUtil
																								.toastOnUiThread(
																										StoreActivity.this,
																										"Error during purchase... please try again");
																					}
																					btnPro.setEnabled(true);
																					btnTry.setEnabled(true);
																					btnVerify.setEnabled(true);
																				} else if (info.getSku().equals(SKU_PRO)) {
																					Ln.d("PRO purchased - verify and consume...");
																					validatePurchase(info);
																				}
																			}
																		};
	/**
	 * Runs after a validated purchase was consumed. Only a successful consume triggers a
	 * subscription sync with the server, and the screen's outcome then depends on the synced
	 * state.
	 */
	IabHelper.OnConsumeFinishedListener			mConsumeFinishedListener	= new IabHelper.OnConsumeFinishedListener() {
																				@Override
																				public void onConsumeFinished (
																						Purchase purchase,
																						IabResult result) {
																					if (result.isSuccess()) {
																						Ln.d("CONSUMED AND FINISHED!!!");

																						new SyncSubscriptionRequest(
																								StoreActivity.this) {

																							@Override
																							protected void onSuccess (
																									String result)
																										throws Exception {
																								super.onSuccess(result);
																								btnPro.setEnabled(true);
																								btnTry.setEnabled(true);
																								// The state checked here is whatever
																								// SubscriptionManager holds after the sync: PRO
																								// closes the screen, and any other state asks the
																								// user to retry.
																								if (subManager
																										.getState() == SubscriptionManager.SubscriptionState.PRO) {
																									Ln.d("Purchase succeeded");
																									ToastUtil
																											.toastOnUiThread(
																													StoreActivity.this,
																													R.string.message_purchase_succeeded);
																									StoreActivity.this.finish();
																								} else {
																									ToastUtil
																											.toastOnUiThread(
																													StoreActivity.this,
																													"Purchase completion error -> RETRY");
																								}
																							}

																							// A failed sync re-enables the buttons and shows the
																							// payment verification error after the base handling
																							// has run.
																							protected void onException (
																									Exception e)
																										throws RuntimeException {
																								super.onException(e);
																								btnPro.setEnabled(true);
																								btnTry.setEnabled(true);
																								ToastUtil
																										.toastOnUiThread(
																												StoreActivity.this,
																												R.string.message_error_verify_payment);
																							};
																						}.execute();
																					}
																				}
																			};
	
	
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		Ln.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// The billing helper returns true when it handled the result, which routes purchase
		// results to mPurchaseFinishedListener; other results go to the normal handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled by the billing helper
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Ln.d("onActivityResult handled by IABUtil.");
		}
	}

	@Override
	protected void setupFinished () {
		// Starts the inventory query once the billing helper has finished setup.
		checkState();
	}

	private void checkState () {
		// Passing true with this SKU list asks the query for SkuDetails as well as purchases,
		// which supplies the price for the price tag.
		List<String> additionalSkuList = new LinkedList<String>();
		additionalSkuList.add(SKU_PRO);
		mHelper.queryInventoryAsync(true, additionalSkuList, mQueryFinishedListener);
		Ln.d("Query async inventory");
	}

	/**
	 * Disabling buy and try keeps a second purchase flow or a trial request from starting while
	 * this one runs. The user id is attached to the purchase as its extra data string.
	 */
	public void buyPro (View v) {
		Ln.d("Clicked buy button...");
		btnPro.setEnabled(false);
		btnTry.setEnabled(false);
		mHelper.launchPurchaseFlow(this, SKU_PRO, REQUEST_CODE_PRO, mPurchaseFinishedListener, keyProvider.getUserId()
				.toString());
	}

	/**
	 * Sends the purchase's original JSON and signature to the server. A true result leads to
	 * consumption. A false result, an exception or an interruption all hide buy and try and show
	 * the verify button, so the user can re-run the check through verifyPro.
	 */
	private void validatePurchase (final Purchase info) {
		Ln.d("validatePurchase of " + info);
		new ApiRequest<Boolean>(this) {

			@Override
			public Boolean call () throws Exception {
				return getApi().validatePayment(SKU_PRO, info.getOriginalJson(), info.getSignature());
			}

			protected void onSuccess (Boolean result) throws Exception {
				super.onSuccess(result);
				Ln.d("Result of validatePayment: " + result);
				if (result) {
					// Consumption starts only after the server has accepted the receipt, and its
					// listener then syncs the subscription state.
					mHelper.consumeAsync(info, mConsumeFinishedListener);
				} else {
					btnPro.setVisibility(View.GONE);
					btnTry.setVisibility(View.GONE);
					btnVerify.setEnabled(true);
					btnVerify.setVisibility(View.VISIBLE);
					ToastUtil.toastOnUiThread(StoreActivity.this, R.string.message_error_verify_payment);
				}
			}

			protected void onException (Exception e) throws RuntimeException {
				super.onException(e);
				btnPro.setVisibility(View.GONE);
				btnTry.setVisibility(View.GONE);
				btnVerify.setEnabled(true);
				btnVerify.setVisibility(View.VISIBLE);
				ToastUtil.toastOnUiThread(StoreActivity.this, R.string.message_error_verify_payment);
			};

			protected void onInterrupted (Exception e) {
				super.onInterrupted(e);
				btnPro.setVisibility(View.GONE);
				btnTry.setVisibility(View.GONE);
				btnVerify.setEnabled(true);
				btnVerify.setVisibility(View.VISIBLE);
				ToastUtil.toastOnUiThread(StoreActivity.this, R.string.message_error_verify_payment);
			};

		}.execute();
	}

	/**
	 * Re-running the inventory query sends a still-owned purchase back through validatePurchase;
	 * otherwise the purchase options are shown again.
	 */
	public void verifyPro (View v) {
		btnVerify.setVisibility(View.GONE);
		checkState();
	}

	/**
	 * The server starts the trial. A null or false reply only shows an error toast. A true reply
	 * triggers a subscription sync, and the screen closes only if the synced state is TRIAL.
	 */
	public void tryPro (View v) {
		btnPro.setEnabled(false);
		btnTry.setEnabled(false);
		new ApiRequest<Boolean>(this) {

			@Override
			public Boolean call () throws Exception {
				return getApi().startTrial();
			}

			@Override
			protected void onSuccess (Boolean result) throws Exception {
				if (result == null || !result) {
					ToastUtil.toastOnUiThread(StoreActivity.this, R.string.message_error_starting_trial);
					return;
				}
				new SyncSubscriptionRequest(StoreActivity.this) {

					@Override
					protected void onSuccess (String result) throws Exception {
						super.onSuccess(result);
						btnPro.setEnabled(true);
						btnTry.setEnabled(true);
						if (subManager.getState() == SubscriptionManager.SubscriptionState.TRIAL) {
							ToastUtil.toastOnUiThread(StoreActivity.this, R.string.message_trial_started);
							StoreActivity.this.finish();
						} else {
							ToastUtil.toastOnUiThread(StoreActivity.this, R.string.message_error_starting_trial);
						}
					}
				}.execute();
			}

			@Override
			protected void onException (Exception e) throws RuntimeException {
				// The progress bar and buttons are reset here before deciding on the message.
				// ForbiddenException gets its own toast instead of the base handling; every other
				// exception goes to super.
				StoreActivity.this.setProgressBarState(false);
				btnPro.setEnabled(true);
				btnTry.setEnabled(true);
				if (e instanceof ApiService.ForbiddenException) { // case: trial was already used
					ToastUtil.toastOnUiThread(StoreActivity.this, R.string.message_trial_already_used);
				} else {
					super.onException(e);
				}
			};

		}.execute();
	}
}
