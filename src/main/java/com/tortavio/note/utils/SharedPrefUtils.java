/*
 * Stores one boolean flag in the given activity's own private preferences, so a read returns what
 * a write from the same activity class last stored.
 */
package com.tortavio.note.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class SharedPrefUtils {

    private static final String KEY_TUTORIAL_DIALOG = "tutorial_dialog";

    public static boolean isTutorialDialog(Activity activity) {
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        // Until a value is stored, the default true is returned.
        return pref.getBoolean(KEY_TUTORIAL_DIALOG, true);
    }

    public static void setTutorialDialog(Activity activity, boolean state) {
        SharedPreferences pref = activity.getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putBoolean(KEY_TUTORIAL_DIALOG, state);
        // apply() updates memory at once and writes to disk in the background.
        editor.apply();
    }
}
