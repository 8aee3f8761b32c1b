/*
 * Tests of NoteContentProvider through the content resolver: which selections update and delete
 * accept, bulk insert as an all-or-nothing replacement of the table, query projection and sorting,
 * and change notifications. Rows are created with TestNotes.insert and checked with its note and
 * count helpers.
 */
package com.tortavio.note;

import static com.tortavio.note.TestNotes.GREEN;
import static com.tortavio.note.TestNotes.YELLOW;
import static com.tortavio.note.TestNotes.count;
import static com.tortavio.note.TestNotes.insert;
import static com.tortavio.note.TestNotes.note;
import static com.tortavio.note.TestNotes.resolver;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;

import com.tortavio.note.db.NoteContentProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NoteContentProviderTest {

    private static final Uri NOTES = NoteContentProvider.NOTES_CONTENT_URI;

    @Before
    public void setUp() {
        TestNotes.freshDatabase();
    }

    /**
     * Values with only the text column: enough for an update, but as a new row it fails a
     * constraint.
     */
    private static ContentValues text(String text) {
        ContentValues values = new ContentValues();
        values.put("text", text);
        return values;
    }

    @Test
    public void updateAndDeleteSelectByABareIdColumnOnly() {
        long onWidget = insert("Widget", YELLOW, 5, 1);
        long plain = insert("Plain", YELLOW, null, 1);

        // A bare column name is matched against the single argument: widget_id 5 finds the widget
        // note, and the plain note is found by its id.
        assertEquals(1, resolver().update(NOTES, text("By widget"), "widget_id", new String[]{"5"}));
        assertEquals(1, resolver().update(NOTES, text("By id"), "_note_id", new String[]{String.valueOf(plain)}));
        assertEquals("By widget", note("_note_id = ?", onWidget).text);
        assertEquals("By id", note("_note_id = ?", plain).text);

        // An expression as selection, a column other than widget_id or _note_id, and a null
        // selection are all rejected; the count of 2 shows none of them removed a row.
        assertThrows(IllegalArgumentException.class,
                () -> resolver().update(NOTES, text("x"), "widget_id = ?", new String[]{"5"}));
        assertThrows(IllegalArgumentException.class,
                () -> resolver().delete(NOTES, "text", new String[]{"By id"}));
        assertThrows(IllegalArgumentException.class, () -> resolver().delete(NOTES, null, null));
        assertEquals(2, count(null, null));

        assertEquals(1, resolver().delete(NOTES, "widget_id", new String[]{"5"}));
        assertEquals(1, resolver().delete(NOTES, "_note_id", new String[]{String.valueOf(plain)}));
        assertEquals(0, count(null, null));
    }

    @Test
    public void bulkInsertReplacesEveryRowOrNoneWhenARowFails() {
        insert("Old", YELLOW, null, 1);
        ContentValues complete = new ContentValues();
        complete.put("text", "New");
        complete.put("text_color", 0);
        complete.put("text_size", 12);
        complete.put("bg_color", GREEN);

        // The second row lacks the colour and size columns, so the whole batch fails and the old
        // row is still the only note.
        assertThrows(SQLiteConstraintException.class,
                () -> resolver().bulkInsert(NOTES, new ContentValues[]{complete, text("no colours")}));
        assertEquals("Old", note(null, null).text);

        // A valid batch replaces the table: the old row is gone, and both new rows have is_in_list
        // 1 though the values never set it. new ContentValues(complete) copies the row so the
        // batch holds two.
        assertEquals(2, resolver().bulkInsert(NOTES, new ContentValues[]{complete, new ContentValues(complete)}));
        assertEquals(2, count("text = ? AND is_in_list = 1", "New"));
        assertEquals(2, count(null, null));
    }

    @Test
    public void queryProjectsTheSevenColumnsByDefaultOrOnlyThoseAskedAndSorts() {
        insert("First", YELLOW, null, 1);
        insert("Second", YELLOW, null, 1);

        // A null projection returns all seven columns; they are sorted because their order is not
        // part of the check.
        try (Cursor all = resolver().query(NOTES, null, null, null, null)) {
            String[] columns = all.getColumnNames();
            Arrays.sort(columns);
            assertArrayEquals(new String[]{"_note_id", "bg_color", "is_in_list", "text", "text_color",
                    "text_size", "widget_id"}, columns);
        }
        // Projection, selection and sort order are passed through; newest first puts Second on
        // top.
        try (Cursor texts = resolver().query(NOTES, new String[]{"text"}, "is_in_list = ?",
                new String[]{"1"}, "_note_id DESC")) {
            assertArrayEquals(new String[]{"text"}, texts.getColumnNames());
            texts.moveToFirst();
            assertEquals("Second", texts.getString(0));
        }
        // A path other than the notes path is rejected.
        assertThrows(IllegalArgumentException.class,
                () -> resolver().query(Uri.parse("content://" + NoteContentProvider.AUTHORITY + "/other"),
                        null, null, null, null));
    }

    @Test
    public void changesNotifyObserversButADeleteOfNothingDoesNot() {
        // A one-element array lets the anonymous observer count into a local variable.
        int[] changes = new int[1];
        resolver().registerContentObserver(NOTES, true, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changes[0]++;
            }
        });

        long id = insert("Watched", YELLOW, null, 1);
        assertEquals(1, changes[0]);
        resolver().update(NOTES, text("Changed"), "_note_id", new String[]{String.valueOf(id)});
        assertEquals(2, changes[0]);
        // Deleting id 999 matches no row and must not notify, while the insert, update and real
        // delete each notify once.
        resolver().delete(NOTES, "_note_id", new String[]{"999"});
        assertEquals(2, changes[0]);
        resolver().delete(NOTES, "_note_id", new String[]{String.valueOf(id)});
        assertEquals(3, changes[0]);
    }
}
