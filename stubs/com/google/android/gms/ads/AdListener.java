package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener, which is not available here. Subclasses override the
 * events they want; AdView only ever reports onAdFailedToLoad.
 */
public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
