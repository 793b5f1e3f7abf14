// Stand-in for the Google Play in-app billing helper's SkuDetails: a plain replacement (no registry serves it).
package com.ixtator.eisentasks.billing.utils;

/**
 * Product details from the store. The stand-in store has none, so Inventory never holds one.
 */
public class SkuDetails {
	private String mPrice;

	public String getPrice() {
		// Always null; Google's parses it.
		return mPrice;
	}
}
