/*
 * Stand-in for the consent library com.tortavio.gdpr_lib (the maker's own, not served here): a
 * small replacement written from the app's calls. Where the device's country is in the EEA, a
 * plain two-answer dialog asks once; the answer is stored in SharedPreferences and reported to
 * the screen. Elsewhere consent is granted without asking.
 */
package com.tortavio.gdpr_lib;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class GDPRManager {

    private static final String PREFS_NAME = "gdpr_consent";
    private static final String KEY_GRANTED = "granted";
    private static final Set<String> EEA_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
            "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO"));
    private static final GDPRManager INSTANCE = new GDPRManager();

    private GDPRListener listener;

    public interface GDPRListener {
        void onConsentChange(boolean granted, boolean crash_enabled, boolean ads_personalized);
    }

    public static GDPRManager instance() {
        return INSTANCE;
    }

    /**
     * Reports the stored answer at once, or asks where consent rules apply. The four flags say
     * what the app uses (analytics, crash reports, ads, personalised ads); this replacement asks
     * one question that covers them all.
     */
    public void start(Context context, FragmentManager fragmentManager, boolean analytics,
                      boolean crashReports, boolean ads, boolean personalizedAds, GDPRListener listener) {
        if (preferences(context).contains(KEY_GRANTED) || !needGDPR(context)) {
            boolean granted = isPersonalizedAds(context);
            listener.onConsentChange(granted, granted, granted);
        } else {
            showDialog(fragmentManager, analytics, crashReports, ads, personalizedAds, listener);
        }
    }

    /** Asks again; a dialog that is already showing reports to the new listener. */
    public void showDialog(FragmentManager fragmentManager, boolean analytics, boolean crashReports,
                           boolean ads, boolean personalizedAds, GDPRListener listener) {
        this.listener = listener;
        if (fragmentManager.findFragmentByTag(ConsentDialogFragment.FRAGMENT_TAG) == null) {
            new ConsentDialogFragment().show(fragmentManager, ConsentDialogFragment.FRAGMENT_TAG);
        }
    }

    /** The stored answer; without one, consent counts as given only outside the EEA. */
    public boolean isPersonalizedAds(Context context) {
        return preferences(context).getBoolean(KEY_GRANTED, !needGDPR(context));
    }

    /** Tells from the country of the device's locale whether consent rules apply. */
    public boolean needGDPR(Context context) {
        return EEA_COUNTRIES.contains(context.getResources().getConfiguration().locale.getCountry());
    }

    private static SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static class ConsentDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {

        public static final String FRAGMENT_TAG = "GDPRConsentDialogTag";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            setCancelable(false);
            return new AlertDialog.Builder(getActivity())
                    .setMessage("This app uses analytics, crash reports and ads. Do you allow them to use your data, with personalised ads?")
                    .setPositiveButton("Allow", this)
                    .setNegativeButton("Don't allow", this)
                    .create();
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            boolean granted = which == DialogInterface.BUTTON_POSITIVE;
            preferences(getActivity()).edit().putBoolean(KEY_GRANTED, granted).apply();
            INSTANCE.listener.onConsentChange(granted, granted, granted);
        }
    }
}
