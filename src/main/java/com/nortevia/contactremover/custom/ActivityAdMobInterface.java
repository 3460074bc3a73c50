package com.nortevia.contactremover.custom;

/**
 * A screen with a banner: shows it once an ad has loaded, hides it when none could load.
 */
public interface ActivityAdMobInterface {

	void displayAd(boolean isShow);
}
