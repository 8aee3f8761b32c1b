/*
 * Stand-in for Google Mobile Ads' AdListener (an ad service, not served here): the callbacks that
 * the app overrides; the stand-in never calls them, as it has no ads.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }
}
