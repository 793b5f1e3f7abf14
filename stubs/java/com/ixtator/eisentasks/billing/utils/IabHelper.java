// Stand-in for the Google Play in-app billing helper (IabHelper): a plain replacement with no store behind it (no registry serves it).
package com.ixtator.eisentasks.billing.utils;

import android.app.Activity;
import android.content.Intent;

import java.util.List;

/**
 * Answers unpaid: setup succeeds, the inventory holds no purchase (unless a test added one with
 * addPurchase) and every purchase flow fails. Listeners are called at once, on the caller's thread.
 */
public class IabHelper {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	private final Inventory mInventory = new Inventory();

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
	}

	/**
	 * Nothing is bound, so there is nothing to release.
	 */
	public void dispose() {
	}

	/**
	 * The stand-in starts no activity, so no result is ever its own.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			QueryInventoryFinishedListener listener) {
		// querySkuDetails and moreSkus are ignored and setup is not checked. The real helper
		// throws IllegalStateException when this is called before startSetup or while another
		// async operation is running.
		listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."),
				mInventory);
	}

	/**
	 * Always fails: there is no store to buy from.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE,
				"Item unavailable: " + sku), null);
	}

	/**
	 * Removes an owned purchase from the inventory; fails if it is not owned.
	 */
	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		IabResult result;
		if (mInventory.hasPurchase(purchase.getSku())) {
			mInventory.erasePurchase(purchase.getSku());
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
		} else {
			result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + purchase.getSku());
		}
		listener.onConsumeFinished(purchase, result);
	}

	/**
	 * For tests only: puts a purchase in the inventory. Nothing in the app calls it.
	 */
	public void addPurchase(Purchase purchase) {
		mInventory.addPurchase(purchase);
	}
}
