/*
 * Robolectric tests of the note home-screen widget. They cover binding a widget, configuring it
 * through AddNoteActivity, redrawing on update broadcasts, editing through EditNoteActivity and
 * removing the widget. Each test starts from a fresh database and changes notes through the
 * content resolver or the screens. It then sends broadcasts or clicks and calls idle() before it
 * checks two things: the note row, read through the TestNotes helpers, and the TextView the host
 * draws for the widget id.
 */
package com.tortavio.note;

import static com.tortavio.note.TestNotes.BLUE;
import static com.tortavio.note.TestNotes.GREEN;
import static com.tortavio.note.TestNotes.YELLOW;
import static com.tortavio.note.TestNotes.count;
import static com.tortavio.note.TestNotes.idle;
import static com.tortavio.note.TestNotes.idleUntil;
import static com.tortavio.note.TestNotes.insert;
import static com.tortavio.note.TestNotes.note;
import static com.tortavio.note.TestNotes.resolver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.note.db.NoteContentProvider;
import com.tortavio.note.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

    private Application app;
    /**
     * Shadow of the app's AppWidgetManager; it lets the tests create widget ids and read the view
     * drawn for each one.
     */
    private ShadowAppWidgetManager widgets;

    @Before
    public void setUp() {
        // Clears the notes first, so rows left by an earlier test cannot change the counts and
        // lookups below.
        TestNotes.freshDatabase();
        app = RuntimeEnvironment.getApplication();
        widgets = shadowOf(AppWidgetManager.getInstance(app));
    }

    /** The host binds a widget with the provider's initial layout and asks it to draw. */
    private int addWidget() {
        // Returns the new widget id. The first test shows that binding alone makes a note row for
        // that id and draws the hint text.
        return widgets.createWidget(SimpleWidgetProvider.class, R.layout.widget);
    }

    private TextView view(int widgetId) {
        // The cast holds only while the root of the widget layout is a TextView; any other root
        // throws ClassCastException.
        return (TextView) widgets.getViewFor(widgetId);
    }

    private void broadcast(String action, int widgetId) {
        // The explicit class sends the broadcast only to the provider. Both the single id and a
        // one-element id array are set, so either extra names the widget.
        app.sendBroadcast(new Intent(action).setClass(app, SimpleWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{widgetId}));
        // Lets the provider finish its work before the caller asserts on rows or views.
        idle();
    }

    private static int background(android.view.View view) {
        // Fails with ClassCastException unless the background is a plain ColorDrawable, which both
        // the widget and the editor are expected to set.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    private AddNoteActivity configure(int widgetId, int offeredNotes) {
        Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // Checks that the manifest routes the configure action to AddNoteActivity before that
        // screen is built directly.
        assertEquals(AddNoteActivity.class.getName(),
                app.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
        AddNoteActivity screen = Robolectric.buildActivity(AddNoteActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // The list fills after setup, so this waits for the expected count; the assert below fails
        // the test if that count never arrives.
        idleUntil(() -> list.getChildCount() == offeredNotes);
        assertEquals(offeredNotes, list.getChildCount());
        return screen;
    }

    private static void assertSavedFor(Activity screen, int widgetId) {
        shadowOf(screen).clickMenuItem(R.id.action_save);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The default of -1 keeps a missing extra from matching a real widget id.
        assertEquals(widgetId, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void bindingMakesADefaultNoteAndConfiguringMovesAPickedNoteIntoTheWidget() {
        long picked = insert("Pick me", GREEN, null, 1);
        // This note already has widget id 99, so only the picked note is offered, hence
        // configure(widgetId, 1) below.
        insert("On another widget", YELLOW, 99, 1);
        int widgetId = addWidget();
        Note initial = note("widget_id = ?", widgetId);
        assertEquals("", initial.text);
        assertEquals(YELLOW, initial.bgColor);
        assertEquals(Color.BLACK, initial.textColor);
        assertEquals(15, initial.textSize);
        assertEquals(app.getString(R.string.widget_hint), view(widgetId).getText().toString());

        AddNoteActivity screen = configure(widgetId, 1);
        RecyclerView list = screen.findViewById(R.id.recyclerView);
        // Tapping an offered note switches the flipper to its second child, where the picked note
        // is shown before saving.
        list.getChildAt(0).findViewById(R.id.layout).performClick();
        assertEquals(1, ((ViewFlipper) screen.findViewById(R.id.viewFlipper)).getDisplayedChild());
        assertSavedFor(screen, widgetId);

        // The picked row is gone and its text and colour now sit in the widget's row, so the note
        // was moved rather than copied.
        assertEquals(0, count("_note_id = ?", picked));
        Note moved = note("widget_id = ?", widgetId);
        assertEquals("Pick me", moved.text);
        assertEquals(GREEN, moved.bgColor);
        assertEquals("Pick me", view(widgetId).getText().toString());
        assertEquals(GREEN, background(view(widgetId)));
    }

    @Test
    public void newWritesAFreshNoteIntoTheWidgetAndLeavesTheOfferedOnes() {
        long offered = insert("Keep me", GREEN, null, 1);
        int widgetId = addWidget();
        AddNoteActivity screen = configure(widgetId, 1);

        // A fresh note is written instead; the offered note must survive unchanged, as the
        // assertion on the offered row checks.
        screen.findViewById(R.id.newButton).performClick();
        ((EditText) screen.findViewById(R.id.bg_layout).findViewById(R.id.noteText)).setText("Fresh");
        assertSavedFor(screen, widgetId);

        assertEquals("Fresh", note("widget_id = ?", widgetId).text);
        assertEquals("Keep me", note("_note_id = ?", offered).text);
        assertEquals("Fresh", view(widgetId).getText().toString());
    }

    @Test
    public void widgetDrawsItsNoteOnItsColoursLayoutAndATapOpensTheEditorWhoseSaveRedrawsIt() {
        int widgetId = addWidget();
        assertEquals(YELLOW, background(view(widgetId)));

        ContentValues values = new ContentValues();
        values.put("text", "Off palette");
        values.put("text_color", BLUE);
        values.put("text_size", 20);
        // This colour is not one of the palette colours. The widget still draws the text colour
        // and size it is given, but its background comes out transparent.
        values.put("bg_color", 0xFF123456);
        resolver().update(NoteContentProvider.NOTES_CONTENT_URI, values, "widget_id", new String[]{String.valueOf(widgetId)});
        // The direct resolver update does not touch the drawn view; the update broadcast makes the
        // widget redraw from the changed row.
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, widgetId);
        TextView view = view(widgetId);
        assertEquals("Off palette", view.getText().toString());
        assertEquals(BLUE, view.getCurrentTextColor());
        assertEquals(20f, view.getTextSize(), 0.01f);
        assertEquals(Color.TRANSPARENT, background(view));

        view.performClick();
        // The click fires the widget's pending intent, and the shadow application records the
        // activity it would start.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(EditNoteActivity.class.getName(), open.getComponent().getClassName());
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, open).setup().get();
        EditText text = editor.findViewById(R.id.noteText);
        assertEquals("Off palette", text.getText().toString());
        text.setText("Edited");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();

        assertEquals("Edited", note("widget_id = ?", widgetId).text);
        assertEquals("Edited", view(widgetId).getText().toString());
    }

    @Test
    public void anotherWidgetsTapWhileTheEditorIsOpenShowsAndSavesThatNotesOwnStyle() {
        int first = addWidget();
        int second = addWidget();
        ContentValues green = new ContentValues();
        green.put("text", "Second");
        green.put("bg_color", GREEN);
        resolver().update(NoteContentProvider.NOTES_CONTENT_URI, green, "widget_id", new String[]{String.valueOf(second)});
        broadcast(AppWidgetManager.ACTION_APPWIDGET_UPDATE, second);

        view(first).performClick();
        ActivityController<EditNoteActivity> editor = Robolectric.buildActivity(EditNoteActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        view(second).performClick();
        // The editor is still open for the first widget. Delivering the second widget's intent to
        // the same activity must reload that note's text and green background, not keep the first
        // note's style.
        editor.newIntent(shadowOf(app).getNextStartedActivity());
        assertEquals("Second", ((EditText) editor.get().findViewById(R.id.noteText)).getText().toString());
        assertEquals(GREEN, background(editor.get().findViewById(R.id.bg_layout)));
        shadowOf(editor.get()).clickMenuItem(R.id.action_save);
        idle();

        assertEquals(GREEN, note("widget_id = ?", second).bgColor);
        assertEquals(GREEN, background(view(second)));
    }

    @Test
    public void removingAWidgetKeepsANoteThatIsListedAndDeletesOneThatLivedOnlyInIt() {
        int listed = addWidget();
        long listedNote = note("widget_id = ?", listed).noteId;
        int widgetOnly = addWidget();
        long widgetOnlyNote = note("widget_id = ?", widgetOnly).noteId;
        ContentValues unlisted = new ContentValues();
        // Marks the second widget's note as not in the list, so it lives only on that widget.
        unlisted.put("is_in_list", 0);
        resolver().update(NoteContentProvider.NOTES_CONTENT_URI, unlisted, "widget_id", new String[]{String.valueOf(widgetOnly)});

        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, listed);
        broadcast(AppWidgetManager.ACTION_APPWIDGET_DELETED, widgetOnly);

        // The listed note survives with its widget id cleared to NULL.
        assertEquals(1, count("_note_id = ? AND widget_id IS NULL", listedNote));
        // The note that lived only on the removed widget is deleted outright.
        assertEquals(0, count("_note_id = ?", widgetOnlyNote));
    }
}
