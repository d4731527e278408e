package com.google.android.gms.ads;

/**
 * Stand-in for Google's ad listener (not served).
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
