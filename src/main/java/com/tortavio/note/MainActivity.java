/*
 * Lists the notes marked is_in_list, newest first, and lets the user open, add or delete them. A
 * CursorLoader reads the rows, and each finished load builds a new notes list and a new
 * NotesAdapter; the loader is restarted in onResume and after a deletion. A long press starts an
 * action mode in which taps toggle note ids in selectedNotes. These ids survive recreation in the
 * saved state, and a load that finds them reopens the action mode. DeleteNotesAsyncTask deletes
 * notes that have no widget and only hides those that do. Analytics, crash reporting and the
 * banner are set up in the consent callback.
 */
package com.tortavio.note;

import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.appcompat.widget.Toolbar;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.tortavio.gdpr_lib.GDPRManager;
import com.tortavio.note.db.NoteContentProvider;
import com.tortavio.note.model.Note;
import com.tortavio.note.utils.SharedPrefUtils;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.Serializable;
import java.util.LinkedList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener, TutorialDialogFragment.TutorialDialogFragmentListener ,GDPRManager.GDPRListener {

    /**
     * Id under which the list's cursor loader is registered, used for every init and restart.
     */
    private static final int NOTES_LOADER_ID = 834;

    private RecyclerView recycleListView;
    private NotesObserver observer;

    /**
     * Rows from the last load; the adapter reads it by position and the delete task walks it by
     * id.
     */
    private List<Note> notes;
    private NotesAdapter notesAdapter;
    private FloatingActionButton fab;
    private AppBarLayout appBarLayout;

    private ActionMode actionMode;

    private AdView adView;

    /**
     * Ids of the notes ticked in action mode; whether it is empty decides if the mode opens or
     * closes. It is put in the saved state, so it must stay a Serializable list.
     */
    private List<Long> selectedNotes = new LinkedList<>();

    private static final String KEY_SELECTED_NOTE_IDS = "selectedNoteIds";

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * While true, onDestroyActionMode leaves selectedNotes untouched; it is set only around the
     * restart of the action mode in onLoadFinished.
     */
    private boolean fromFinish = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the selection after recreation, and onLoadFinished then reopens the action mode
        // for it.
        if(savedInstanceState != null && savedInstanceState.containsKey(KEY_SELECTED_NOTE_IDS)){
            selectedNotes = (List<Long>)savedInstanceState.getSerializable(KEY_SELECTED_NOTE_IDS);
        }

        setContentView(R.layout.activity_main);
        appBarLayout = findViewById(R.id.appBarLayout);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The observer posts its callbacks through a Handler on the thread running onCreate, the
        // main thread.
        observer = new NotesObserver(new Handler());
        getSupportLoaderManager().initLoader(NOTES_LOADER_ID, null, this);
        recycleListView = findViewById(R.id.recyclerView);

        fab = findViewById(R.id.addNoteButton);
        fab.setOnClickListener(this);

        showTutorialDialog();

        GDPRManager.instance().start(getApplicationContext(),
                getSupportFragmentManager(),
                true,
                false,
                true,
                true,
                this);

    }

    private void showTutorialDialog(){
        // Shows the tutorial only once: the preference is cleared before showing, and the tag
        // check skips a second copy when the fragment manager has already restored the dialog.
        if(SharedPrefUtils.isTutorialDialog(this)
                && getSupportFragmentManager ().findFragmentByTag(TutorialDialogFragment.FRAGMENT_TAG) == null) {
            SharedPrefUtils.setTutorialDialog(this, false);
            TutorialDialogFragment.getInstance().show(getSupportFragmentManager(), TutorialDialogFragment.FRAGMENT_TAG);
        }
    }

    private void showActionButton(){
        // Animates the add button back to a vertical offset of 0; this runs after a deletion
        // finishes.
        fab.animate().translationY(0).setInterpolator(new LinearInterpolator()).start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main, menu);
        // The consent item is visible only where GDPRManager reports that consent is needed.
        menu.findItem(R.id.action_gdpr_compliance).setVisible(GDPRManager.instance().needGDPR(getApplicationContext()));
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        switch (id) {
            case R.id.action_tutorial: {
                onTutorialClick();
                return true;
            }

            case R.id.action_gdpr_compliance:{
                // Reopens the consent dialog; the answer returns through onConsentChange, which
                // repeats the SDK setup.
                GDPRManager.instance().showDialog(getSupportFragmentManager(),
                        true,
                        false,
                        true,
                        true,
                        this);

                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void onTutorialClick(){
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                .parse("https://youtu.be/fEah99n__KY"));
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // With no app for the link, the system's chooser tells the user so.
            startActivity(Intent.createChooser(intent, null));
        }
    }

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
        if(adView != null) {
            adView.resume();
        }
        // The app bar is expanded, the notes URI and its descendants are watched, and the loader
        // restarts, so changes made in other screens show on return.
        appBarLayout.setExpanded(true);
        getContentResolver().registerContentObserver(NoteContentProvider.NOTES_CONTENT_URI, true, observer);
        getSupportLoaderManager().restartLoader(NOTES_LOADER_ID, null, this);
    }

    @Override
    protected void onPause() {
        if(adView != null) {
            adView.pause();
        }
        // Unregistered here to pair with the registration in onResume, so no callbacks arrive
        // while the activity is paused.
        getContentResolver().unregisterContentObserver(observer);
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
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable(KEY_SELECTED_NOTE_IDS, (Serializable) selectedNotes);
        super.onSaveInstanceState(outState);
    }

    /**
     * Opens the editor with the note's widget id and note id, flagged as coming from the list so
     * that saving returns here.
     */
    private void onNoteSelected(final Note note){
        logNoteEdited();
        Intent intent = new Intent(this, EditNoteActivity.class);
        Bundle extras = new Bundle();
        extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, note.widgetId);
        extras.putLong(EditNoteActivity.EXTRA_NOTE_ID, note.noteId);
        extras.putBoolean(EditNoteActivity.EXTRA_FROM_MAIN, true);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void onNoteAdded(){
        logNoteAdded();
        // New notes are created in AddListNoteActivity, with the same list flag set.
        Intent intent = new Intent(this, AddListNoteActivity.class);
        Bundle extras = new Bundle();
        extras.putBoolean(EditNoteActivity.EXTRA_FROM_MAIN, true);
        intent.putExtras(extras);
        startActivity(intent);
    }

    private void logNoteAdded(){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "newNoteId");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "mainActivity");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "noteAdded");
        // Null when analytics consent was not granted, and then nothing is logged; the same holds
        // in logNoteEdited.
        if(mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    private void logNoteEdited(){
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "existingNoteId");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "mainActivity");
        bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "noteEdited");
        if(mFirebaseAnalytics != null) {
            mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        // Selects only rows with is_in_list = 1, newest id first, so notes hidden by a delete do
        // not appear.
        return new CursorLoader(this, NoteContentProvider.NOTES_CONTENT_URI, null,
                "is_in_list = ?", new String[]{
                String.valueOf(1)
        }, "_note_id DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Each load replaces the list, the adapter and the layout manager, so old holders are
        // never reused across loads.
        notes = Note.CreateList(cursor);
        notesAdapter = new NotesAdapter();
        final LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycleListView.setLayoutManager(layoutManager);
        recycleListView.setAdapter(notesAdapter);
        // Reopens the action mode for a restored selection. fromFinish is true during the call, so
        // onDestroyActionMode keeps the selection if it runs meanwhile.
        if(!selectedNotes.isEmpty()) {
            fromFinish = true;
            actionMode = startSupportActionMode(callback);
            fromFinish = false;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.addNoteButton: {
                onNoteAdded();
                break;
            }
            default: {
                break;
            }
        }
    }

    @Override
    public void onOpenTutorialDialog() {
        onTutorialClick();
    }

    @Override
    public void onConsentChange(boolean granted, boolean crash_enabled, boolean ads_personalized) {
        // Analytics is used only when consent is granted; setting it to null stops the log calls.
        if(granted){
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        }else {
            mFirebaseAnalytics = null;
        }
        // Crash reporting is always initialized, and it is disabled when crash_enabled is false.
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(!crash_enabled).build()).build());
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        initAd();
    }

    private void finishActionMode() {
        // Clearing the field after the finish makes taps in the adapter open notes again instead
        // of toggling selection.
        if (actionMode != null) {
            actionMode.finish();
            actionMode = null;
        }
    }

    private void deleteSelectedNotes() {
        new DeleteNotesAsyncTask().execute();
    }


    private ActionMode.Callback callback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            // The title shows the number of selected notes, and itemSelection updates it on each
            // toggle.
            mode.setTitle(String.valueOf(selectedNotes.size()));
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.actionmode, menu);
            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework the menu did not change.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Delete is the only item handled, yet every click is reported as consumed.
            if (item.getItemId() == R.id.ic_menu_delete) {
                deleteSelectedNotes();
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Closing the mode by the back key or after a deletion drops the selection, and the
            // redraw removes the highlights; the restart in onLoadFinished is the exception.
            if(!fromFinish){
                selectedNotes.clear();
            }
            finishActionMode();
            notesAdapter.notifyDataSetChanged();
        }
    };

    class DeleteNotesAsyncTask extends AsyncTask<Void, Void, Void> {

        // Copied on the UI thread, so taps during the deletion don't change the list read below.
        private final List<Long> idsToDelete = new LinkedList<>(selectedNotes);

        @Override
        protected Void doInBackground(Void... voids) {
            // Walks the last loaded list, so a selected id that is no longer in notes is skipped.
            for (final Note note : notes) {
                if (idsToDelete.contains(note.noteId)) {
                    deleteNote(note);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the UI thread after the background loop: it ends the selection, closes the
            // mode, reloads the list and brings back the add button.
            selectedNotes.clear();
            finishActionMode();
            getSupportLoaderManager().restartLoader(NOTES_LOADER_ID, null, MainActivity.this);
            showActionButton();
        }

        // Notes bound to a widget are only hidden from the list; others are deleted
        private void deleteNote(Note note) {
            // widgetId stays null when the row is missing or its widget_id column is NULL, and
            // then the row is deleted. Otherwise only is_in_list becomes 0, which keeps the row
            // for its widget but drops it from the loader's query.
            Cursor cursor = null;
            Long widgetId = null;
            try {
                cursor = getContentResolver().query(NoteContentProvider.NOTES_CONTENT_URI, new String[]{"widget_id"},
                        "_note_id = ?", new String[]{String.valueOf(note.noteId)}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int idIndex = cursor.getColumnIndex("widget_id");
                    if (cursor.isNull(idIndex)) {
                        widgetId = null;
                    } else {
                        widgetId = cursor.getLong(idIndex);
                    }
                }
                if (widgetId == null) {
                    getContentResolver().delete(NoteContentProvider.NOTES_CONTENT_URI,
                            "_note_id", new String[]{String.valueOf(note.noteId)});
                } else {
                    ContentValues values = new ContentValues();
                    values.put("is_in_list", 0);
                    getContentResolver().update(NoteContentProvider.NOTES_CONTENT_URI,
                            values,
                            "_note_id",
                            new String[]{String.valueOf(note.noteId)});
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Holds one item's views: the colored body that takes the clicks, the selection highlight and
     * tick, and the note text.
     */
    static class NoteViewHolder extends RecyclerView.ViewHolder{

        View colorView;
        View selectedView;
        TextView textView;
        View selectedImageView;

        NoteViewHolder(final View itemView) {
            super(itemView);
            colorView = itemView.findViewById(R.id.layout);
            selectedView = itemView.findViewById(R.id.selectedView);
            textView = itemView.findViewById(R.id.noteText);
            selectedImageView = itemView.findViewById(R.id.selectedImageView);
        }
    }

    private class NotesAdapter extends RecyclerView.Adapter<NoteViewHolder>{

        @Override
        public NoteViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_note, parent, false);
            return new NoteViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final NoteViewHolder holder, final int position) {
            final Note note = notes.get(position);
            // A selected item gets the selected color and a visible tick; the others get the
            // unselected color and no tick.
            holder.selectedView.setBackgroundColor(getResources().getColor(selectedNotes.contains(note.noteId)
                    ? R.color.selected : R.color.unselected));
            holder.selectedImageView.setVisibility(selectedNotes.contains(note.noteId) ? View.VISIBLE : View.GONE);
            // Text that is empty or only whitespace shows the widget hint instead.
            holder.textView.setText(TextUtils.isEmpty(note.text.trim()) ? getString(R.string.widget_hint) : note.text);
            holder.textView.setTextColor(note.textColor);
            holder.textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, note.textSize);
            holder.colorView.setBackgroundColor(note.bgColor);

            holder.colorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Outside action mode a tap opens the note; inside it, a tap toggles the
                    // note's selection.
                    if (actionMode == null) {
                        onNoteSelected(note);
                    } else {
                        itemSelection(note);
                    }
                }
            });

            holder.colorView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                   // A long press always toggles selection, so the first one starts the action
                   // mode.
                   itemSelection(note);
                    return true;
                }
            });
        }

        /**
         * The first pick opens the action mode before its id is added, and removing the last id
         * closes it. For example, picking A then B sets the title to "2", and unpicking both ends
         * the mode.
         */
        private void itemSelection(Note note){
            if (selectedNotes.isEmpty()) {
                actionMode = startSupportActionMode(callback);
            }

            if (selectedNotes.contains(note.noteId)) {
                selectedNotes.remove(note.noteId);
            } else {
                selectedNotes.add(note.noteId);
            }
            if (selectedNotes.isEmpty()) {
                finishActionMode();
            } else {
                actionMode.setTitle(String.valueOf(selectedNotes.size()));
            }

            // Rebinds every item, since the highlight of the toggled note and the click behaviour
            // of all notes depend on the selection.
            notifyDataSetChanged();
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return notes.size();
        }
    }

    class NotesObserver extends ContentObserver {

        NotesObserver(final Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(final boolean selfChange) {
            // The one-argument form forwards to the two-argument form, so both kinds of change
            // notification end in the same loader call.
            this.onChange(selfChange, null);
        }

        @Override
        public void onChange(final boolean selfChange, final Uri uri) {
            getSupportLoaderManager().initLoader(NOTES_LOADER_ID, null, MainActivity.this);
        }
    }
}
