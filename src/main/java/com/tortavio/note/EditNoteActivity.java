/*
 * Opens an existing note for editing, reusing the add-note screen and its style pickers from
 * AddNoteActivity. The launching intent, or a later new intent, supplies a widget id, a note id
 * and a flag for being opened from the main list. handleIds finds a missing note id through the
 * widget id, and handleNote then reads the row and applies its text, colors and size. After the
 * consent callback a banner and an interstitial load, and each of the three style callbacks counts
 * toward showing the interstitial. onSave writes the note back, asks the widget provider to
 * redraw, and then returns to the list or closes the task.
 */
package com.tortavio.note;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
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

public class EditNoteActivity extends AddNoteActivity {

    /**
     * Widget the note is bound to, or -1 when the extras lack one; it is sent to the widget
     * provider on save.
     */
    private int widgetId;
    /**
     * Row id of the edited note; -1 means the extras gave none, and handleIds then looks it up by
     * widgetId.
     */
    private long noteId;
    /**
     * True when opened from MainActivity's list: the toolbar gets an up arrow, and saving reopens
     * the list instead of closing the task.
     */
    private boolean fromMain;
    private AdView adView;
    /**
     * Replaced by a new instance each time an ad opens, so the next ad is already loading while
     * the current one shows.
     */
    private InterstitialAd mInterstitialAd;
    private String INTERSTITIAL_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    public static final String EXTRA_NOTE_ID = "noteId";
    public static final String EXTRA_FROM_MAIN = "fromMain";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        final Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        noteText = findViewById(R.id.noteText);
        bgLayout = findViewById(R.id.bg_layout);

        // With no extras, handleIds never runs and no note is loaded.
        if(getIntent().getExtras() !=null){
            final Bundle extras = getIntent().getExtras();
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            noteId = extras.getLong(EXTRA_NOTE_ID, -1 );
            fromMain = extras.getBoolean(EXTRA_FROM_MAIN, false );
            // A fresh start (like onNewIntent) passes true, which loads the stored colors and size
            // into the fields. After recreation the current textColor, bgColor and textSize are kept
            // instead of being reloaded from the row.
            handleIds(savedInstanceState == null);
        }

        // Passes this activity as the listener; the banner and the interstitial are set up only in
        // onConsentChange.
        GDPRManager.instance().start(getApplicationContext(),
                getSupportFragmentManager(),
                true,
                false,
                true,
                true,
                this);
    }

    @Override
    public void onConsentChange(boolean granted, boolean crash_enabled, boolean ads_personalized) {
        initAd();
        setupInter();
    }

    /**
     * Builds a new interstitial, attaches the listener and starts the load. A finished load calls
     * showInter, which shows the ad only if the counter allows it.
     */
    private void setupInter(){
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
                // A load counts as one more step, so the ad shows at once if enough picks have
                // already been made.
                showInter();
            }

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                // A shown interstitial cannot be shown again, so loading of the next one starts as
                // soon as this one opens.
                setupInter();
            }
        });

        loadInter();
    }

    @Override
    public void onColorSelected(int color) {
        // The parent applies the pick, and the extra call counts it toward the interstitial; the
        // two overrides below work the same way.
        super.onColorSelected(color);
        showInter();
    }

    @Override
    public void onTextSizeSelected(int size) {
        super.onTextSizeSelected(size);
        showInter();
    }

    @Override
    public void onBgColorSelected(int color) {
        super.onBgColorSelected(color);
        showInter();
    }

    protected void loadInter() {
        AdRequest adRequest;
        // Consent decides the request: a personalized request carries no extras, otherwise the
        // AdMob adapter gets the "npa" flag set to "1".
        if(GDPRManager.instance().isPersonalizedAds(getApplicationContext())){
            adRequest = new AdRequest.Builder().build();
        }else {
            // request non-personalized ads
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            adRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                    .build();
        }
        // Relies on setupInter having just assigned mInterstitialAd, since setupInter is the only
        // caller here.
        mInterstitialAd.loadAd(adRequest);
    }

    protected void showInter() {
        // Every style pick and every ad load adds one. For example, five picks and then a sixth
        // with a loaded ad shows it and resets the counter to 0. If no ad is loaded, the counter
        // keeps growing, so the first call after a load shows it. Before consent has run
        // setupInter there is no ad yet, and the pick only counts.
        counter++;

        if (mInterstitialAd != null && mInterstitialAd.isLoaded() && counter >= 6) {
            counter = 0;
            mInterstitialAd.show();
        }
    }

    /**
     * Loads the banner in R.id.adView with the same consent-based request that loadInter builds.
     */
    private void initAd(){
        adView = findViewById(R.id.adView);
        AdRequest adRequest;
        if(GDPRManager.instance().isPersonalizedAds(getApplicationContext())){
            adRequest = new AdRequest.Builder().build();
        }else {
            // request non-personalized ads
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
        // adView stays null until consent has arrived, which is why each lifecycle callback checks
        // for it.
        if(adView != null) {
            adView.resume();
        }
    }

    @Override
    protected void onPause() {
        if(adView != null) {
            adView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if(adView != null) {
            adView.destroy();
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // An intent without extras is ignored, and the note on screen stays as it is.
        if(intent.getExtras() !=null){
            final Bundle extras = intent.getExtras();
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
            noteId = extras.getLong(EXTRA_NOTE_ID, -1 );
            fromMain = extras.getBoolean(EXTRA_FROM_MAIN, false );
            // Another note's intent loads that note's text and its own stored style.
            handleIds(true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = super.onCreateOptionsMenu(menu);
        showMenu(true);
        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id  = item.getItemId();
        // The up arrow enabled in handleIds acts like the back key.
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    String getNoteText() {
        return noteText.getText().toString();
    }

    /**
     * isCreated true copies the stored style into textColor, bgColor and textSize; false keeps the
     * current values and only reloads the text.
     */
    private void handleIds(final boolean isCreated){

        if(fromMain){
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null){
                actionBar.setTitle("");
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }

        // When the activity is opened from a widget without a note id, the note is found by its
        // widget_id, taking the first match. If nothing matches, noteId stays -1 and handleNote
        // loads nothing.
        if(noteId == -1){
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(NoteContentProvider.NOTES_CONTENT_URI, new String[]{"_note_id"},
                        "widget_id = ? ", new String[]{String.valueOf(widgetId)}, null);

                if (cursor != null && cursor.moveToFirst()) {
                    noteId = cursor.getLong(cursor.getColumnIndex("_note_id"));
                }
            }finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        handleNote(isCreated);
    }

    /**
     * If Note.CreateNote returns null, the screen is left unchanged. Otherwise the text is always
     * replaced, while the style applied comes from the fields, which are refreshed from the row
     * only when isCreated is true.
     */
    private void handleNote(final boolean isCreated){
        Cursor cursor = null;
        try {
            if(noteId != -1) {
                cursor = getContentResolver().query(NoteContentProvider.NOTES_CONTENT_URI, null,
                        "_note_id = ?", new String[]{String.valueOf(noteId)}, null);
                Note note = Note.CreateNote(cursor);
                if (note != null) {
                    if(isCreated) {
                        textColor = note.textColor;
                        bgColor = note.bgColor;
                        textSize = note.textSize;
                    }
                    noteText.setText(note.text);
                    noteText.setTextColor(textColor);
                    bgLayout.setBackgroundColor(bgColor);
                    // Sizes are stored and applied in sp units.
                    noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                }
            }
        }finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    void onSave() {
        // Saves the current text and the three style fields to the note's row.
        final ContentValues values = new ContentValues();
        values.put("text", noteText.getText().toString());
        values.put("text_color", textColor);
        values.put("bg_color", bgColor);
        values.put("text_size", textSize);

        getContentResolver().update(NoteContentProvider.NOTES_CONTENT_URI, 
                values, "_note_id", new String[] {String.valueOf(noteId)});

        // Sends the widget update action to SimpleWidgetProvider for this single widget id, so
        // that widget redraws with the saved note.
        final Intent intent = new Intent(this, SimpleWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {widgetId});
        // A note on no widget reads widget id 0, INVALID_APPWIDGET_ID: there is nothing to redraw.
        if (widgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
            sendBroadcast(intent);
        }

        // Opened from the list, saving opens the list again; opened from a widget, finishAffinity
        // closes this activity and those below it in the task.
        if(fromMain){
            startActivity(new Intent(this, MainActivity.class));
        }else {
            finishAffinity();
        }
    }
}
