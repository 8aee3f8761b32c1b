/*
 * Stand-in for Google Mobile Ads' AdView (an ad service, not served here): an empty view that
 * holds the banner slot, logs each banner request and shows no ad.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private static final String TAG = "AdView";

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i(TAG, "loadAd: " + request);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
