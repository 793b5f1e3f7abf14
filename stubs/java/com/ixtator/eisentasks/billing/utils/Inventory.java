// Stand-in for the Google Play in-app billing helper's Inventory: a plain replacement (no registry serves it).
package com.ixtator.eisentasks.billing.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * The products owned. Empty unless a test added a purchase; it has no product details.
 */
public class Inventory {
	private final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return mPurchaseMap.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	/**
	 * Always null: the stand-in store knows no product details.
	 */
	public SkuDetails getSkuDetails(String sku) {
		return null;
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}

	void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}
}
