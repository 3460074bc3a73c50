/*
 * Passes a banner's load outcome on to its screen. A loaded ad makes the screen show the banner,
 * and a failed load makes it hide the banner; both cases are logged, the failure with its error
 * code.
 */
package com.nortevia.contactremover.custom;

import com.google.android.gms.ads.AdListener;

public class CustomAdListener extends AdListener {

	private final ActivityAdMobInterface activity;

	public CustomAdListener(ActivityAdMobInterface activity) {
		this.activity = activity;
	}

	@Override
	public void onAdLoaded() {
		AppDebugLog.println("In onAdLoaded of CustomAdListener");
		activity.displayAd(true);
	}

	@Override
	public void onAdFailedToLoad(int errorCode) {
		AppDebugLog.println("In onAdFailedToLoad of CustomAdListener : " + errorCode);
		activity.displayAd(false);
	}
}
