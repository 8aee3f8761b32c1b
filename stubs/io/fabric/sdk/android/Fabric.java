/*
 * Stand-in for Fabric (a crash reporting service, not served here): logs the kit that the app
 * starts, with whether it is disabled; nothing is sent.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    private static final String TAG = "Fabric";

    public static void with(Context context, Crashlytics crashlytics) {
        Log.i(TAG, "with: " + crashlytics);
    }
}
