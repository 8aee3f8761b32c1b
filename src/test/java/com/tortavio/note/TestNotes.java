/*
 * Shared helpers for the Robolectric tests: reset the provider's database, insert and read notes
 * through the content resolver, register other apps' activities, and run the main looper until
 * asynchronous work is done. insert, note, query and count all go through NoteContentProvider's
 * notes URI.
 */
package com.tortavio.note;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;

import com.tortavio.note.db.NoteContentProvider;
import com.tortavio.note.db.NoteSQLOpenHelper;
import com.tortavio.note.model.Note;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test helpers: a fresh database, notes stored and read through the provider, and waiting. */
final class TestNotes {

    /**
     * Opaque ARGB colours: YELLOW is a new note's default background, and GREEN and BLUE are what
     * the tests expect from positions 1 and 2 of the colour grids.
     */
    static final int YELLOW = 0xFFFFF59D;
    static final int GREEN = 0xFFA5D6A7;
    static final int BLUE = 0xFF90CAF9;

    /** NoteSQLOpenHelper keeps a static instance, which would carry the last test's database. */
    static void freshDatabase() {
        // With the field cleared, the next use builds a new helper.
        ReflectionHelpers.setStaticField(NoteSQLOpenHelper.class, "instance", null);
    }

    static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Makes the package manager know another app's activity, with one action and category. */
    static void installActivity(ComponentName activity, String action, String category) throws Exception {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // The activity plus an intent filter with the action and category let intent resolution
        // find it.
        packages.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(category);
        packages.addIntentFilterForActivity(activity, filter);
    }

    /**
     * Text colour and size are fixed at black and 15, a null widgetId stores SQL NULL, and the new
     * id is parsed from the URI the provider returns.
     */
    static long insert(String text, int bgColor, Integer widgetId, int isInList) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        values.put("text_color", Color.BLACK);
        values.put("text_size", 15);
        values.put("bg_color", bgColor);
        values.put("widget_id", widgetId);
        values.put("is_in_list", isInList);
        return ContentUris.parseId(resolver().insert(NoteContentProvider.NOTES_CONTENT_URI, values));
    }

    static Note note(String selection, Object arg) {
        return Note.CreateNote(query(selection, arg));
    }

    static Cursor query(String selection, Object arg) {
        return resolver().query(NoteContentProvider.NOTES_CONTENT_URI, null, selection,
                arg == null ? null : new String[]{String.valueOf(arg)}, null);
    }

    static int count(String selection, Object arg) {
        // try-with-resources closes the cursor once it is counted.
        try (Cursor cursor = query(selection, arg)) {
            return cursor.getCount();
        }
    }

    /** Loaders load on a background thread: runs the main looper until the check passes. */
    static void idleUntil(BooleanSupplier check) {
        // Each round advances the looper clock 20 ms and sleeps 5 ms of real time so background
        // work can progress; after 10 seconds it returns without failing, and the caller's
        // assertion reports.
        long end = System.currentTimeMillis() + 10_000;
        while (!check.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        // Advances the main looper clock by one second, running every task due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
