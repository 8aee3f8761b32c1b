/*
 * Runs a note editor screen on top of AddNoteActivity. It swaps in its own layout, then fills the
 * editor either with default note values or with the colour and size fields the parent restored
 * from saved state. Once the consent callback arrives it loads a banner and an interstitial. Each
 * style change made through the parent's dialogs, and each finished interstitial load, calls
 * showInter, which shows an ad only after several such calls. Saving inserts a new row through the
 * notes content provider instead of taking the parent's widget path, then either opens
 * MainActivity or closes the task.
 */
package com.tortavio.note;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.tortavio.gdpr_lib.GDPRManager;
import com.tortavio.note.db.NoteContentProvider;
import com.tortavio.note.model.Note;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class AddListNoteActivity extends AddNoteActivity implements GDPRManager.GDPRListener {
    private static final String TAG = "AddListNoteActivity";

    public static final String EXTRA_FROM_MAIN = "fromMain";
    /**
     * Read from EXTRA_FROM_MAIN in both onCreate and onNewIntent; onSave uses it to choose between
     * opening MainActivity and finishAffinity.
     */
    private boolean fromMain;
    private String INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private InterstitialAd mInterstitialAd;
    private AdView adView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces the layout that super.onCreate set, so the noteText and bgLayout lookups below
        // must come after it; the fields then point at this layout's views rather than the
        // parent's.
        setContentView(R.layout.activity_edit);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        noteText = findViewById(R.id.noteText);
        bgLayout = findViewById(R.id.bg_layout);
        // A non-null saved state means super.onCreate has already restored colours and size from
        // it, so handleNote only reapplies them to the new views instead of loading defaults.
        // Without intent extras handleNote is not called, and these views are not styled here.
        boolean isNewNote = true;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            fromMain = extras.getBoolean(EXTRA_FROM_MAIN, false);
            if (savedInstanceState != null) {
                isNewNote = false;
            }
            handleNote(isNewNote);
        }
        // This activity is passed as the listener, so the consent result reaches this class's
        // onConsentChange, which sets up both the banner and the interstitial.
        GDPRManager.instance().start(getApplicationContext(), getSupportFragmentManager(), true, false, true, true, this);
    }

    private void initAd() {
        adView = findViewById(R.id.adView);
        AdRequest adRequest;
        if (GDPRManager.instance().isPersonalizedAds(getApplicationContext())) {
            adRequest = new AdRequest.Builder().build();
        } else {
            // The "npa" extra set to "1" asks AdMob for non-personalized ads when consent for
            // personalized ads is absent.
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        adView.loadAd(adRequest);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        // The banner is paused and destroyed before the activity's own lifecycle step, the reverse
        // order of onResume.
        if (adView != null) {
            adView.pause();
        }
        super.onPause();

    }

    @Override
    protected void onDestroy() {
        if (adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    private void setupInter() {
        // Each call builds a new InterstitialAd and starts loading it. onAdOpened calls back here,
        // so a fresh ad starts loading as soon as the current one opens.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(INTERSTITIAL_UNIT_ID);
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A finished load counts as one showInter call too, so if counter was already 5
                // the increment reaches 6 and the new ad is shown at once.
                showInter();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                setupInter();
            }
        });
        loadInter();
    }

    @Override
    public void onColorSelected(int textColor) {
        // The parent first stores and applies the new style; the change then counts toward the
        // next interstitial.
        super.onColorSelected(textColor);
        showInter();
    }

    @Override
    public void onTextSizeSelected(int textSize) {
        super.onTextSizeSelected(textSize);
        showInter();
    }

    @Override
    public void onBgColorSelected(int bgColor) {
        super.onBgColorSelected(bgColor);
        showInter();
    }

    /**
     * Uses the same consent choice as initAd. mInterstitialAd must already exist, which holds
     * because setupInter creates it before calling here.
     */
    protected void loadInter() {
        AdRequest adRequest;
        if (GDPRManager.instance().isPersonalizedAds(getApplicationContext())) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * The counter rises on every call, even when no ad is loaded. A show needs both a loaded ad
     * and counter >= 6, then the count restarts at 0. Starting from the parent's 3, the third call
     * can show the first ad. Before consent has run setupInter, mInterstitialAd is null and the
     * call only counts.
     */
    protected void showInter() {
        counter++;
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            if (counter >= 6) {
                counter = 0;
                mInterstitialAd.show();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            fromMain = extras.getBoolean(EXTRA_FROM_MAIN, false);
            handleNote(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final boolean result = super.onCreateOptionsMenu(menu);
        // The parent shows the editing actions only when flipperCounter is 1; this screen is
        // always an editor, so they are forced visible.
        showMenu(true);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow is handled as a back press rather than as navigation to a parent activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    String getNoteText() {
        // The parent's sendToPdfCreator sends this text; the parent's own version returns an empty
        // string.
        return noteText.getText().toString();
    }

    private void handleNote(boolean isNewNote) {
        if (isNewNote) {
            // The defaults are copied into the shared fields as well as onto the views, so a note
            // saved without changes stores these values.
            Note defNote = Note.defaultValues(getResources());
            textColor = defNote.textColor;
            bgColor = defNote.bgColor;
            textSize = defNote.textSize;

            noteText.setText(defNote.text);
            noteText.setTextColor(textColor);
            bgLayout.setBackgroundColor(bgColor);
            noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        } else {
            // Reapplies the current fields to the views without touching the text; onNewIntent
            // also uses this path.
            setNoteProperties();
        }
    }

    @Override
    void onSave() {
        ContentValues values = new ContentValues();

        // Every save inserts a new row with no widget id; unlike the parent, no row is deleted or
        // updated first.
        values.put("text", noteText.getText().toString());
        values.put("text_color", textColor);
        values.put("bg_color", bgColor);
        values.put("text_size", textSize);

        getContentResolver().insert(NoteContentProvider.NOTES_CONTENT_URI, values);
        Log.d(TAG, "onSave: ");
        // When opened from the main screen, MainActivity is started and this activity is not
        // finished; otherwise finishAffinity closes this activity and those below it in the task.
        if (fromMain) {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        } else {
            finishAffinity();
        }
    }

    @Override
    public void onConsentChange(boolean granted, boolean crash_enabled, boolean ads_personalized) {
        initAd();
        setupInter();
    }
}
