/*
 * Robolectric tests of the note editor opened from the list: its text colour, background and text
 * size dialogs, a save that stores what they set, dialogs that outlive recreation of the editor,
 * picks made while the consent dialog is still open, and the PDF export menu item. Each test
 * starts from a fresh database, inserts one note through the provider, launches the list and taps
 * the note, so the editor gets the same intent a user's tap gives it. Dialogs are opened by
 * clicking menu items and found again by fragment tag. A dialog can only be read after idle has
 * let its fragment transaction run.
 */
package com.tortavio.note;

import static com.tortavio.note.TestNotes.BLUE;
import static com.tortavio.note.TestNotes.GREEN;
import static com.tortavio.note.TestNotes.YELLOW;
import static com.tortavio.note.TestNotes.idle;
import static com.tortavio.note.TestNotes.insert;
import static com.tortavio.note.TestNotes.note;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.tortavio.gdpr_lib.GDPRManager;
import com.tortavio.note.model.Note;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class EditorTest {

    private static final String PDF_APP = "com.tortavio.pdfcreator";

    @Before
    public void setUp() {
        TestNotes.freshDatabase();
    }

    /** Starts the app with its one note listed and taps it, as a user opens the editor. */
    private static ActivityController<EditNoteActivity> openFromList(String text) {
        MainActivity list = MainActivityTest.awaitRows(MainActivityTest.launch().get(), text);
        return Robolectric.buildActivity(EditNoteActivity.class, MainActivityTest.tap(list, 0)).setup();
    }

    /**
     * Clicks the menu item, runs the main looper so the dialog fragment is added and shown, then
     * returns its dialog by tag.
     */
    private static Dialog dialog(AddNoteActivity editor, int menuItem, String tag) {
        shadowOf(editor).clickMenuItem(menuItem);
        idle();
        return shown(editor, tag);
    }

    /**
     * If no fragment has the tag, getDialog is called on null and the test fails with a
     * NullPointerException.
     */
    private static Dialog shown(AddNoteActivity editor, String tag) {
        return ((DialogFragment) editor.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * The background view must hold a ColorDrawable or the cast fails.
     */
    private static int background(AddNoteActivity editor) {
        return ((ColorDrawable) editor.findViewById(R.id.bg_layout).getBackground()).getColor();
    }

    /** Taps the grid's swatch at the given position and returns the name it showed. */
    private static String pick(Dialog dialog, int position) {
        RecyclerView grid = dialog.findViewById(R.id.recyclerView);
        // findViewHolderForAdapterPosition gives null for a position that is not laid out, so only
        // swatches on screen in the grid can be picked.
        RecyclerView.ViewHolder swatch = grid.findViewHolderForAdapterPosition(position);
        // The label is read before the click, so it is what the swatch showed when tapped,
        // including the check mark for the current colour.
        String name = ((TextView) swatch.itemView.findViewById(R.id.textView)).getText().toString();
        swatch.itemView.performClick();
        // Lets work queued by the tap run before the caller checks the editor.
        idle();
        return name;
    }

    @Test
    public void colourPickerBackgroundGridAndSizeDialogStyleTheNoteAndSaveStoresThem() {
        // The note starts with black text, size 15 and the yellow background that insert gives it.
        long id = insert("Styled", YELLOW, null, 1);
        EditNoteActivity editor = openFromList("Styled").get();
        EditText text = editor.findViewById(R.id.noteText);

        Dialog colours = dialog(editor, R.id.action_text_color, "ColorPickerDialogFragmentTag");
        // Position 4 holds black, the note's current text colour, so its label carries the check
        // mark; tapping it keeps black.
        assertEquals("✓ Black", pick(colours, 4));
        // A new dialog is opened because the first pick closed the first one; position 2 is blue
        // and unmarked.
        assertEquals("Blue", pick(dialog(editor, R.id.action_text_color, "ColorPickerDialogFragmentTag"), 2));
        assertEquals(BLUE, text.getCurrentTextColor());

        assertEquals("Green", pick(dialog(editor, R.id.action_bg_color, BgColorDialogFragment.FRAGMENT_TAG), 1));
        assertEquals(GREEN, background(editor));

        // SeekBar progress 8 is expected to show 18 in the preview label and to set the preview's
        // text size to 18.
        Dialog size = dialog(editor, R.id.action_text_size, TextSizeDialogFragment.FRAGMENT_TAG);
        ((SeekBar) size.findViewById(R.id.sizeSeekBar)).setProgress(8);
        TextView preview = size.findViewById(R.id.textView);
        assertEquals(editor.getString(R.string.text_size_selection, 18), preview.getText().toString());
        assertEquals(18f, preview.getTextSize(), 0.01f);
        // OK applies the previewed size to the note's text.
        size.findViewById(R.id.okButton).performClick();
        // A second size dialog moved to 20 and then cancelled must leave the text at 18.
        Dialog cancelled = dialog(editor, R.id.action_text_size, TextSizeDialogFragment.FRAGMENT_TAG);
        ((SeekBar) cancelled.findViewById(R.id.sizeSeekBar)).setProgress(20);
        cancelled.findViewById(R.id.cancelButton).performClick();
        assertEquals(18f, text.getTextSize(), 0.01f);
        // Four picks since the start value of 3, with no interstitial loaded to reset it.
        assertEquals(7, editor.counter);

        // Saving writes the chosen colours and size into the note's row, which is read back by id
        // after idle.
        shadowOf(editor).clickMenuItem(R.id.action_save);
        idle();
        Note saved = note("_note_id = ?", id);
        assertEquals(BLUE, saved.textColor);
        assertEquals(GREEN, saved.bgColor);
        assertEquals(18, saved.textSize);
    }

    @Test
    public void styleDialogsLeftOpenWhileTheEditorIsRecreatedStillStyleTheNote() {
        // Each dialog below is opened, the editor is recreated while it is still showing, and the
        // pick is made in the restored dialog.
        insert("Turned", YELLOW, null, 1);
        ActivityController<EditNoteActivity> editor = openFromList("Turned");

        // A recreated ColorPickerDialogFragment has no listener; its onCreate then takes the new
        // activity as listener, which this pick relies on.
        dialog(editor.get(), R.id.action_text_color, "ColorPickerDialogFragmentTag");
        editor.recreate();
        idle();
        // The restored dialog is looked up by tag in the recreated activity's fragment manager.
        pick(shown(editor.get(), "ColorPickerDialogFragmentTag"), 2);
        dialog(editor.get(), R.id.action_bg_color, BgColorDialogFragment.FRAGMENT_TAG);
        editor.recreate();
        idle();
        pick(shown(editor.get(), BgColorDialogFragment.FRAGMENT_TAG), 1);
        dialog(editor.get(), R.id.action_text_size, TextSizeDialogFragment.FRAGMENT_TAG);
        editor.recreate();
        idle();
        // OK is pressed on the size dialog restored in the recreated editor.
        Dialog size = shown(editor.get(), TextSizeDialogFragment.FRAGMENT_TAG);
        ((SeekBar) size.findViewById(R.id.sizeSeekBar)).setProgress(8);
        size.findViewById(R.id.okButton).performClick();

        // All three styles must reach the recreated editor's text and background.
        EditText text = editor.get().findViewById(R.id.noteText);
        assertEquals(BLUE, text.getCurrentTextColor());
        assertEquals(GREEN, background(editor.get()));
        assertEquals(18f, text.getTextSize(), 0.01f);
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void picksMadeBeforeConsentIsAnsweredStyleTheNoteInBothEditors() {
        // The de-rDE qualifier puts the device in a locale where consent is asked, as the
        // assertion below checks.
        insert("Early", YELLOW, null, 1);
        MainActivity list = MainActivityTest.awaitRows(MainActivityTest.launch().get(), "Early");
        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, MainActivityTest.tap(list, 0)).setup().get();
        // The consent dialog is showing in the editor and stays unanswered during the picks.
        assertNotNull(editor.getSupportFragmentManager().findFragmentByTag(GDPRManager.ConsentDialogFragment.FRAGMENT_TAG));
        pick(dialog(editor, R.id.action_bg_color, BgColorDialogFragment.FRAGMENT_TAG), 1);
        assertEquals(GREEN, background(editor));
        // One pick raises the counter from its start value of 3 to 4.
        assertEquals(4, editor.counter);

        // The add button starts the second editor, which is built from the list's next started
        // intent.
        list.findViewById(R.id.addNoteButton).performClick();
        AddListNoteActivity adder = Robolectric.buildActivity(AddListNoteActivity.class,
                shadowOf(list).getNextStartedActivity()).setup().get();
        // The same pick in the add editor, with consent still unanswered, must colour its
        // background too.
        pick(dialog(adder, R.id.action_bg_color, BgColorDialogFragment.FRAGMENT_TAG), 1);
        assertEquals(GREEN, background(adder));
    }

    @Test
    public void exportOpensTheStorePageUntilThePdfAppIsInstalledThenSendsItTheText() throws Exception {
        insert("Report", YELLOW, null, 1);
        EditNoteActivity editor = openFromList("Report").get();

        // While the package manager knows no activity of the PDF app's package, export opens that
        // app's store page.
        shadowOf(editor).clickMenuItem(R.id.action_create_pdf);
        Intent store = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + PDF_APP, store.getDataString());

        // Registers a launcher activity in that package so the app counts as installed.
        TestNotes.installActivity(new ComponentName(PDF_APP, PDF_APP + ".MainActivity"),
                Intent.ACTION_MAIN, Intent.CATEGORY_LAUNCHER);

        // Now export sends the note's text to that package with ACTION_SEND.
        shadowOf(editor).clickMenuItem(R.id.action_create_pdf);
        Intent send = shadowOf(editor).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(PDF_APP, send.getComponent().getPackageName());
        assertEquals("Report", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
