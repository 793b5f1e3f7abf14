// Stand-in for the MobileAppTracker install-tracking service: a plain replacement that does nothing (no registry serves it).
package com.mobileapptracker;

import android.content.Context;

public class MobileAppTracker {

	/**
	 * Takes the advertiser id and conversion key; nothing is tracked or sent.
	 */
	public MobileAppTracker(Context context, String advertiserId, String conversionKey,
			boolean collectDeviceId, boolean collectMacAddress) {
	}
}
