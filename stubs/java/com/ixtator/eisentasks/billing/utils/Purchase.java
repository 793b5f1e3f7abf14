// Stand-in for the Google Play in-app billing helper's Purchase: a plain replacement (no registry serves it).
package com.ixtator.eisentasks.billing.utils;

/**
 * An owned product with its signed receipt. Only tests create one (see IabHelper.addPurchase).
 */
public class Purchase {
	private final String mSku;
	private final String mOriginalJson;
	private final String mSignature;

	/**
	 * Sku is given; Google's sample Purchase parses it from originalJson.
	 */
	public Purchase(String sku, String originalJson, String signature) {
		mSku = sku;
		mOriginalJson = originalJson;
		mSignature = signature;
	}

	public String getSku() {
		return mSku;
	}

	public String getOriginalJson() {
		return mOriginalJson;
	}

	public String getSignature() {
		return mSignature;
	}

	@Override
	public String toString() {
		return "PurchaseInfo:" + mOriginalJson;
	}
}
