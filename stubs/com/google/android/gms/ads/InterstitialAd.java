/*
 * Stand-in for Google Mobile Ads' InterstitialAd (an ad service, not served here): logs each
 * request, never has an ad loaded and so never shows one.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "loadAd: " + request);
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
