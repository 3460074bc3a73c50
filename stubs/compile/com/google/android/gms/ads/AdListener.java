// Stand-in for the ad service's AdListener (not a defect): callbacks with empty bodies
// that the app's listeners override.
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
