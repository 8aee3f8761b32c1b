/*
 * Lets the user pick or write a note for the widget whose id arrives in the launch intent.
 * Creating the options menu starts a loader over list notes that have no widget id. An empty
 * result jumps straight to the editor; otherwise a RecyclerView lists the notes, and a tap copies
 * a note's text and style into the editor. The style dialogs report back through the listener
 * methods, which update the fields and the views. onSave writes the fields through the content
 * provider, refreshes the widget and returns the widget id as the activity result. Fields and
 * hooks are package-visible so AddListNoteActivity can reuse them.
 */
package com.tortavio.note;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.gdpr_lib.GDPRManager;
import com.tortavio.note.colour_picker.ColorPickerDialogFragment;
import com.tortavio.note.db.NoteContentProvider;
import com.tortavio.note.model.Note;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.List;

public class AddNoteActivity extends AppCompatActivity implements TextSizeDialogFragment.TextSizeDialogFragmentListener, BgColorDialogFragment.BgColorDialogFragmentListener, View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, ColorPickerDialogFragment.OnColorSelectedListener, GDPRManager.GDPRListener {
    private static final String TAG = "AddNoteActivity";

    private static final String KEY_TEXT_COLOR = "keyTextColor";
    private static final String KEY_BG_COLOR = "keyBgColor";
    private static final String KEY_TEXT_SIZE = "keyTextSize";
    private static final String KEY_IS_NEW_NOTE = "isNewNote";
    private static final String KEY_NOTE_ID = "noteId";
    private static final String KEY_COUNTER = "keyCounter";

    /**
     * Package-visible so the subclass can repoint it at the editor in its own layout.
     */
    EditText noteText;

    /**
     * Set to false once a listed note is picked; saveInDB then deletes that note's row by noteId
     * before it writes.
     */
    private boolean isNewNote;
    private long noteId;

    /**
     * Holds -1 until onCreate reads the intent; when the extra is missing,
     * AppWidgetManager.INVALID_APPWIDGET_ID is used.
     */
    private int widgetId;
    private RecyclerView recycleListView;
    int textColor = Color.BLACK;
    int bgColor;
    int textSize = 15;
    View bgLayout;
    private Menu menu;
    private ViewFlipper viewFlipper;
    /**
     * Ad pacing count used by AddListNoteActivity.showInter; it is saved and restored across
     * recreation with a default of 3.
     */
    int counter = 3;
    /**
     * Index of the ViewFlipper child on screen; 1 is the editing state, and onCreateOptionsMenu
     * uses it to decide whether the editing actions are shown.
     */
    int flipperCounter = 0;
    private static final int NOTES_LOADER_ID = 834;
    private AdView adView;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_note);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        noteText = findViewById(R.id.noteText);

        // The default background is applied before the saved state is read, so a fresh note starts
        // with this colour.
        bgColor = getResources().getColor(R.color.bg_color_yellow);
        bgLayout = findViewById(R.id.bg_layout);
        bgLayout.setBackgroundColor(bgColor);
        // Restored values are applied at once by setNoteProperties; the note text itself is not
        // part of this saved state.
        if (savedInstanceState != null) {
            isNewNote = savedInstanceState.getBoolean(KEY_IS_NEW_NOTE, true);
            noteId = savedInstanceState.getLong(KEY_NOTE_ID, -1);
            counter = savedInstanceState.getInt(KEY_COUNTER, 3);
            bgColor = savedInstanceState.getInt(KEY_BG_COLOR, 3);
            textColor = savedInstanceState.getInt(KEY_TEXT_COLOR, 3);
            textSize = savedInstanceState.getInt(KEY_TEXT_SIZE, 3);
            setNoteProperties();
        }

        viewFlipper = findViewById(R.id.viewFlipper);
        viewFlipper.setDisplayedChild(flipperCounter);

        recycleListView = findViewById(R.id.recyclerView);
        findViewById(R.id.newButton).setOnClickListener(this);

        widgetId = -1;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A widget id that is missing falls back to INVALID_APPWIDGET_ID, and onSave later
            // uses that id for the update and the result.
            widgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        GDPRManager.instance().start(getApplicationContext(), getSupportFragmentManager(), true, false, true, true, this);
    }

    private void initAd() {
        adView = findViewById(R.id.adView);
        AdRequest adRequest;
        if (GDPRManager.instance().isPersonalizedAds(getApplicationContext())) {
            adRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            // The "npa" extra set to "1" requests non-personalized ads when GDPRManager reports no
            // consent for personalized ones.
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_edit, menu);
        this.menu = menu;
        // The loader is started only after the menu field is set, so when onLoadFinished reaches
        // createNewNote, showMenu finds the menu instead of returning early.
        getSupportLoaderManager().initLoader(NOTES_LOADER_ID, null, this);
        showMenu(flipperCounter == 1);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Identity, ad count and style are kept so onCreate can rebuild the editor after
        // recreation.
        outState.putBoolean(KEY_IS_NEW_NOTE, isNewNote);
        outState.putLong(KEY_NOTE_ID, noteId);
        outState.putInt(KEY_COUNTER, counter);
        outState.putInt(KEY_BG_COLOR, bgColor);
        outState.putInt(KEY_TEXT_COLOR, textColor);
        outState.putInt(KEY_TEXT_SIZE, textSize);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_gdpr_compliance:
                GDPRManager.instance().showDialog(getSupportFragmentManager(), true, false, true, true, this);
                return true;
            case R.id.action_save:
                onSave();
                return true;
            case R.id.action_text_color:
                // Each dialog gets the current values so it can preview them; the choice comes
                // back through the matching listener method.
                ColorPickerDialogFragment.getInstance(textColor, this).show(getSupportFragmentManager(), "ColorPickerDialogFragmentTag");
                return true;
            case R.id.action_bg_color:
                BgColorDialogFragment.newInstance(this, textColor, bgColor, textSize).show(getSupportFragmentManager(), BgColorDialogFragment.FRAGMENT_TAG);
                return true;
            case R.id.action_text_size:
                TextSizeDialogFragment.newInstance(this, textColor, bgColor, textSize).show(getSupportFragmentManager(), TextSizeDialogFragment.FRAGMENT_TAG);
                return true;
            case R.id.action_create_pdf:
                sendToPdfCreator();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void sendToPdfCreator() {
        // A launch intent exists only when that package is installed; in that case the note text
        // is sent straight to its editor activity.
        Intent startIntent = getPackageManager().getLaunchIntentForPackage("com.tortavio.pdfcreator");
        if (startIntent != null) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setClassName("com.tortavio.pdfcreator", "com.tortavio.pdfcreator.ui.document_editor.DocumentEditorActivity");
            intent.setType("text/plain");
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, getNoteText());
            startActivity(intent);
        } else {
            // If nothing can handle the store link, the exception is swallowed and the tap does
            // nothing.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.tortavio.pdfcreator")));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Does nothing before onCreateOptionsMenu has stored the menu. The consent item follows
     * GDPRManager.needGDPR, regardless of show.
     */
    void showMenu(boolean show) {
        if (menu == null)
            return;
        menu.findItem(R.id.action_save).setVisible(show);
        menu.findItem(R.id.action_text_color).setVisible(show);
        menu.findItem(R.id.action_bg_color).setVisible(show);
        menu.findItem(R.id.action_text_size).setVisible(show);
        menu.findItem(R.id.action_gdpr_compliance).setVisible(GDPRManager.instance().needGDPR(getApplicationContext()));
    }

    void onSave() {
        // The note is written first so that the widget update broadcast below reads the saved
        // data; a failed write is only logged and the steps still run.
        saveInDB();

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);
        // The widget is first given the bare widget layout; the broadcast to SimpleWidgetProvider
        // then asks it to rebuild that single id.
        appWidgetManager.updateAppWidget(widgetId, views);

        Intent appWidgetUpdate = new Intent(this, SimpleWidgetProvider.class);
        // Send widget IDs as an array into the broadcast
        appWidgetUpdate.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        appWidgetUpdate.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId});

        sendBroadcast(appWidgetUpdate);

        // The caller receives RESULT_OK with the same widget id that came in the launch intent.
        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);

        setResult(RESULT_OK, result);
        finish();
    }

    void saveInDB() {
        try {
            if (!isNewNote) {
                // When editing a picked note, that note's row is removed by its id before the
                // widget's row is updated.
                getContentResolver().delete(NoteContentProvider.NOTES_CONTENT_URI, "_note_id", new String[]{String.valueOf(noteId)});
            }

            ContentValues values = new ContentValues();
            values.put("text", noteText.getText().toString());
            values.put("text_color", textColor);
            values.put("bg_color", bgColor);
            values.put("text_size", textSize);

            // Writes the current text and style into the row matched by this widget id.
            getContentResolver().update(NoteContentProvider.NOTES_CONTENT_URI, values, "widget_id", new String[]{String.valueOf(widgetId)});
        } catch (Exception e) {
            Log.e(TAG, "onUpdate: ", e);
        }
    }

    @Override
    public void onColorSelected(int textColor) {
        this.textColor = textColor;
        noteText.setTextColor(this.textColor);
    }

    @Override
    public void onTextSizeSelected(int textSize) {
        this.textSize = textSize;
        // setTextSize(float) uses SP units, the same unit setNoteProperties applies explicitly.
        noteText.setTextSize(this.textSize);
    }

    @Override
    public void onBgColorSelected(int bgColor) {
        this.bgColor = bgColor;
        bgLayout.setBackgroundColor(this.bgColor);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.newButton) {
            createNewNote();
        }
    }

    private void createNewNote() {
        // Switches to the editor while keeping the current field values; with isNewNote true,
        // saveInDB skips the delete.
        isNewNote = true;
        flipperCounter = 1;
        viewFlipper.setDisplayedChild(flipperCounter);
        showMenu(true);
    }

    private void onNoteSelected(Note note) {
        // Copies every style field before setNoteProperties so that the views and a later save
        // both use the picked note's values.
        isNewNote = false;
        noteId = note.noteId;
        textColor = note.textColor;
        bgColor = note.bgColor;
        textSize = note.textSize;
        noteText.setText(note.text);
        setNoteProperties();

        flipperCounter = 1;
        viewFlipper.setDisplayedChild(flipperCounter);
        viewFlipper.setDisplayedChild(1);

        showMenu(true);
    }

    /**
     * Applies colour, background and size from the fields; the text is set by the callers.
     */
    void setNoteProperties() {
        noteText.setTextColor(textColor);
        bgLayout.setBackgroundColor(bgColor);
        noteText.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    @NonNull
    @Override
    public Loader<Cursor> onCreateLoader(int id, @Nullable Bundle args) {
        // Only notes marked as in the list and not tied to any widget are shown, newest note id
        // first.
        return new CursorLoader(this, NoteContentProvider.NOTES_CONTENT_URI, null,
                "is_in_list = 1 AND widget_id IS NULL ", null, "_note_id DESC");
    }

    @Override
    public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor data) {
        List<Note> notes = Note.CreateList(data);
        // With no notes to pick from, the list is skipped and the editor opens straight away.
        if (notes.isEmpty()) {
            createNewNote();
        } else {

            NotesAdapter adapter = new NotesAdapter(notes);

            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            recycleListView.setLayoutManager(layoutManager);
            recycleListView.setAdapter(adapter);
        }
    }

    @Override
    public void onConsentChange(boolean granted, boolean crash_enabled, boolean ads_personalized) {
        // In this class the consent result only loads the banner; the subclass also sets up the
        // interstitial.
        initAd();
    }

    @Override
    public void onLoaderReset(@NonNull Loader<Cursor> loader) {
    }

    /**
     * Returns an empty string here, so the PDF action sends empty text unless a subclass overrides
     * this.
     */
    String getNoteText() {
        return "";
    }


    static class NoteViewHolder extends RecyclerView.ViewHolder {
        View colorView;
        TextView textView;
        View selectedImageView;

        NoteViewHolder(View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.layout);
            textView = itemView.findViewById(R.id.noteText);
            selectedImageView = itemView.findViewById(R.id.selectedImageView);
        }
    }

    private class NotesAdapter extends RecyclerView.Adapter<NoteViewHolder> {
        List<Note> notes;

        NotesAdapter(List<Note> notes) {
            this.notes = notes;
        }

        @NonNull
        @Override
        public NoteViewHolder onCreateViewHolder(ViewGroup parent, int i) {
            return new NoteViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_note, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull NoteViewHolder viewHolder, int i) {
            final Note note = notes.get(i);

            viewHolder.selectedImageView.setVisibility(View.GONE);
            // Notes that are empty or only whitespace show the widget hint string instead.
            viewHolder.textView.setText(TextUtils.isEmpty(note.text.trim()) ? getString(R.string.widget_hint) : note.text);
            viewHolder.textView.setTextColor(note.textColor);
            viewHolder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, note.textSize);
            viewHolder.colorView.setBackgroundColor(note.bgColor);

            // Tapping the coloured area loads that note into the editor through onNoteSelected.
            viewHolder.colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNoteSelected(note);
                }
            });
        }

        @Override
        public int getItemCount() {
            return notes.size();
        }
    }
}
