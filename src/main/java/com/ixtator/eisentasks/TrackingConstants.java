/*
 * Exposes an advertiser id and a conversion key as interface constants.
 */
package com.ixtator.eisentasks;

public interface TrackingConstants {

	public static final String advertiserId = "YOUR_ADVERTISER_ID";
	public static final String conversionKey = "YOUR_CONVERSION_KEY";
}
