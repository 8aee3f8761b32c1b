/*
 * Robolectric tests of the note list: launch through the package's launch intent, listing and
 * ordering notes, the add and edit round trips, multi-select delete, selection across recreation,
 * the one-time tutorial, consent handling in and outside the EEA, and the add button's scroll
 * behaviour. start keeps its controller in a field so tests can pause, resume or recreate the
 * activity. The static helpers launch, awaitRows and tap are shared with EditorTest. The list's
 * rows appear asynchronously, so every check of them goes through awaitRows, which polls the main
 * looper until they match. Started intents are not run; tests take them from the shadow's queue
 * and build the next activity from them.
 */
package com.tortavio.note;

import static com.tortavio.note.TestNotes.GREEN;
import static com.tortavio.note.TestNotes.YELLOW;
import static com.tortavio.note.TestNotes.count;
import static com.tortavio.note.TestNotes.idle;
import static com.tortavio.note.TestNotes.idleUntil;
import static com.tortavio.note.TestNotes.insert;
import static com.tortavio.note.TestNotes.note;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tortavio.gdpr_lib.GDPRManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Link the tutorial is expected to open, from both its dialog and its menu item.
     */
    private static final String TUTORIAL_LINK = "https://youtu.be/fEah99n__KY";

    /**
     * Set by start; a test that starts twice keeps only the second controller.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() {
        TestNotes.freshDatabase();
    }

    /** Starts the app as the launcher does and waits for the list to show the given texts. */
    private MainActivity start(String... texts) {
        controller = launch();
        return awaitRows(controller.get(), texts);
    }

    static ActivityController<MainActivity> launch() {
        // The launch intent is resolved from the manifest, so the assertion below also checks that
        // MainActivity is the launcher entry.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.tortavio.note");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // setup takes the activity through create, start and resume and makes it visible.
        return Robolectric.buildActivity(MainActivity.class, launch).setup();
    }

    static MainActivity awaitRows(MainActivity activity, String... texts) {
        // Polls up to idleUntil's limit; the assertion then reports the actual rows if they never
        // matched. With no texts it waits for an empty list.
        idleUntil(() -> rows(activity).equals(Arrays.asList(texts)));
        assertEquals(Arrays.asList(texts), rows(activity));
        return activity;
    }

    private static List<String> rows(MainActivity activity) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        // Only attached child views are read, so rows off screen are left out and the order is the
        // on-screen order.
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.noteText)).getText().toString());
        }
        return rows;
    }

    private static View row(MainActivity activity, int position) {
        // position is a child index, which equals the adapter position only while the list is
        // unscrolled.
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getChildAt(position).findViewById(R.id.layout);
    }

    private static ActionBarContextView selectionBar(MainActivity activity) {
        // The contextual action bar shown during selection; its title is the number of selected
        // rows.
        return activity.findViewById(androidx.appcompat.R.id.action_mode_bar);
    }

    private static Intent nextStarted(android.app.Activity activity, Class<?> expected) {
        // Takes the next started intent off the shadow's queue, so each one is read once; a
        // missing intent fails with a NullPointerException and one for another class fails the
        // assertion.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps the list's row and returns the intent that it started for the editor. */
    static Intent tap(MainActivity activity, int position) {
        row(activity, position).performClick();
        return nextStarted(activity, EditNoteActivity.class);
    }

    @Test
    public void launcherIntentShowsStoredNotes() {
        // This note is bound to widget 3 and has is_in_list 0, so start's exact match proves it is
        // not listed.
        insert("Buy milk", YELLOW, null, 1);
        insert("Hidden", YELLOW, 3, 0);

        MainActivity activity = start("Buy milk");

        for (String row : rows(activity)) {
            System.out.println("MainActivity list: " + row);
        }
    }

    @Test
    public void addButtonOpensEditorWithDefaultStyleAndSaveListsTheNoteFirst() {
        insert("Old note", GREEN, null, 1);
        MainActivity activity = start("Old note");

        // The add button starts AddListNoteActivity, and the editor is built from that intent.
        activity.findViewById(R.id.addNoteButton).performClick();
        AddListNoteActivity editor = Robolectric.buildActivity(AddListNoteActivity.class,
                nextStarted(activity, AddListNoteActivity.class)).setup().get();
        EditText text = editor.findViewById(R.id.noteText);
        // A new note is empty, with black text of size 15 on a yellow background.
        assertEquals("", text.getText().toString());
        assertEquals(Color.BLACK, text.getCurrentTextColor());
        assertEquals(15f, text.getTextSize(), 0.01f);
        assertEquals(YELLOW, ((ColorDrawable) editor.findViewById(R.id.bg_layout).getBackground()).getColor());

        text.setText("Call Anna");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Saving starts the list again; pausing and resuming the list's controller then brings the
        // existing list back to the front.
        nextStarted(editor, MainActivity.class);
        controller.pause().resume();

        // The new note is listed above the older one.
        awaitRows(activity, "Call Anna", "Old note");
    }

    @Test
    public void tapOpensEditorOnTheNoteAndSaveWritesItBackAndReturnsToTheList() {
        insert("Buy milk", GREEN, null, 1);
        long id = insert("Call Anna at 5", YELLOW, null, 1);
        // Notes are listed newest first, so the note inserted second is row 0.
        MainActivity activity = start("Call Anna at 5", "Buy milk");

        EditNoteActivity editor = Robolectric.buildActivity(EditNoteActivity.class, tap(activity, 0)).setup().get();
        EditText text = editor.findViewById(R.id.noteText);
        assertEquals("Call Anna at 5", text.getText().toString());
        assertEquals(YELLOW, ((ColorDrawable) editor.findViewById(R.id.bg_layout).getBackground()).getColor());

        text.setText("Call Anna at 6");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        // Runs the main looper before the row is read back by id.
        idle();

        assertEquals("Call Anna at 6", note("_note_id = ?", id).text);
        // After saving, the editor starts the list again.
        nextStarted(editor, MainActivity.class);
        controller.pause().resume();
        awaitRows(activity, "Call Anna at 6", "Buy milk");
    }

    @Test
    public void deleteRemovesPlainNotesAndOnlyUnlistsNotesBoundToAWidget() {
        long plain = insert("Plain", YELLOW, null, 1);
        long bound = insert("On widget", YELLOW, 9, 1);
        // Newest first, so row 0 is the widget-bound note and row 1 the plain one.
        MainActivity activity = start("On widget", "Plain");

        // A long click starts selection mode with one row selected.
        row(activity, 0).performLongClick();
        idle();
        assertEquals("1", selectionBar(activity).getTitle().toString());
        // In selection mode a plain click adds the row to the selection instead of opening it.
        row(activity, 1).performClick();
        idle();
        assertEquals("2", selectionBar(activity).getTitle().toString());

        // From here AsyncTasks run inline on the calling thread, so the delete finishes inside the
        // click.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ArrayList<View> delete = new ArrayList<>();
        // The delete action is found by its label in the selection bar.
        selectionBar(activity).findViewsWithText(delete, activity.getString(R.string.delete), View.FIND_VIEWS_WITH_TEXT);
        delete.get(0).performClick();

        // Both rows leave the list, but only the plain note's row leaves the database; the
        // widget-bound row stays with is_in_list 0.
        awaitRows(activity);
        assertEquals(0, count("_note_id = ?", plain));
        assertEquals(1, count("_note_id = ? AND is_in_list = 0", bound));
    }

    @Test
    public void selectionSurvivesRecreationAndTheLastUnselectEndsIt() {
        long id = insert("Only", YELLOW, null, 1);
        MainActivity activity = start("Only");
        row(activity, 0).performLongClick();
        idle();

        // Recreating during selection must restore the count of 1 in the new activity.
        controller.recreate();
        activity = awaitRows(controller.get(), "Only");
        idle();
        assertEquals("1", selectionBar(activity).getTitle().toString());

        // Unselecting the only selected row ends selection mode and hides the bar.
        row(activity, 0).performClick();
        idle();
        assertFalse(selectionBar(activity).isShown());
        // Outside selection mode a tap opens the editor with the note's id; -1 would show the
        // extra is missing.
        row(activity, 0).performClick();
        assertEquals(id, nextStarted(activity, EditNoteActivity.class).getLongExtra(EditNoteActivity.EXTRA_NOTE_ID, -1));
    }

    @Test
    public void tutorialShowsOnceAndItsStartButtonAndMenuItemOpenTheVideoOrTheChooserWithoutAnAppForIt() throws Exception {
        MainActivity activity = start();
        // The tutorial dialog is shown on the first launch.
        DialogFragment tutorial = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(TutorialDialogFragment.FRAGMENT_TAG);
        ((AlertDialog) tutorial.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent video = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals(TUTORIAL_LINK, video.getDataString());

        // A second launch in the same test must not show the tutorial again.
        MainActivity second = start();
        assertNull(second.getSupportFragmentManager().findFragmentByTag(TutorialDialogFragment.FRAGMENT_TAG));
        // The menu item opens the same link.
        shadowOf(second).clickMenuItem(R.id.action_tutorial);
        assertEquals(TUTORIAL_LINK, shadowOf(second).getNextStartedActivity().getDataString());

        // With no app for the link, the system's chooser (which every device has) is offered.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // With activity checks on, an intent that nothing resolves cannot be started, and only the
        // chooser is registered, so the link must go out wrapped in an ACTION_CHOOSER intent.
        TestNotes.installActivity(new ComponentName("android", "com.android.internal.app.ChooserActivity"),
                Intent.ACTION_CHOOSER, Intent.CATEGORY_DEFAULT);
        shadowOf(second).clickMenuItem(R.id.action_tutorial);
        Intent offered = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, offered.getAction());
        assertEquals(TUTORIAL_LINK, offered.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getDataString());
    }

    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(tag);
        // Returns the last message logged under the tag, or null when nothing was logged, which
        // the tests read as "not called yet".
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /**
     * Clicks the given button of the consent dialog found by tag, then runs the looper so the
     * answer takes effect.
     */
    private static void answerConsent(MainActivity activity, int button) {
        DialogFragment consent = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(GDPRManager.ConsentDialogFragment.FRAGMENT_TAG);
        ((AlertDialog) consent.getDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void inTheEeaConsentIsAskedAndEachAnswerTurnsAnalyticsCrashReportsAndAdsOnOrOff() {
        // The de-rDE qualifier places the device in the EEA, so consent is asked, and no ad is
        // requested before it is answered.
        MainActivity activity = start();
        assertNull(lastLog("AdView"));

        // Refusing asks for non-personalized ads (npa=1) and disables crash reports.
        answerConsent(activity, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(lastLog("AdView").contains("npa=1"));
        assertTrue(lastLog("Fabric").contains("disabled=true"));
        activity.findViewById(R.id.addNoteButton).performClick();
        // With consent refused, adding a note logs no analytics event.
        assertNull(lastLog("FirebaseAnalytics"));
        // An editor built without an intent also requests its interstitial as non-personalized.
        Robolectric.buildActivity(EditNoteActivity.class).setup();
        assertTrue(lastLog("InterstitialAd").contains("npa=1"));

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // In the EEA the consent menu item is visible, and choosing it asks again.
        assertTrue(toolbar.getMenu().findItem(R.id.action_gdpr_compliance).isVisible());
        shadowOf(activity).clickMenuItem(R.id.action_gdpr_compliance);
        idle();
        answerConsent(activity, DialogInterface.BUTTON_POSITIVE);

        // Accepting switches to personalized ads, enables crash reports and logs an added note as
        // noteAdded.
        assertTrue(GDPRManager.instance().isPersonalizedAds(activity));
        assertFalse(lastLog("AdView").contains("npa"));
        assertTrue(lastLog("Fabric").contains("disabled=false"));
        activity.findViewById(R.id.addNoteButton).performClick();
        assertTrue(lastLog("FirebaseAnalytics").contains("noteAdded"));
    }

    @Test
    public void outsideTheEeaConsentIsGrantedWithoutAskingAndItsMenuItemIsHidden() {
        // With the default qualifiers no consent dialog is added and the menu item is hidden.
        MainActivity activity = start();

        assertNull(activity.getSupportFragmentManager().findFragmentByTag(GDPRManager.ConsentDialogFragment.FRAGMENT_TAG));
        // contains would fail on null, so this also proves a personalized ad request was logged
        // without any answer.
        assertFalse(lastLog("AdView").contains("npa"));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertFalse(toolbar.getMenu().findItem(R.id.action_gdpr_compliance).isVisible());
    }

    @Test
    public void addButtonSlidesAwayOnScrollDownAndBackOnScrollUp() {
        MainActivity activity = start();
        FloatingActionButton button = activity.findViewById(R.id.addNoteButton);
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) button.getLayoutParams();
        // The button's CoordinatorLayout behaviour is ScrollAwareFABBehavior, which reacts to the
        // list's nested scrolls.
        assertTrue(params.getBehavior() instanceof ScrollAwareFABBehavior);
        RecyclerView list = activity.findViewById(R.id.recyclerView);

        // A vertical nested scroll is started on the list and moved 30 pixels down.
        assertTrue(list.startNestedScroll(View.SCROLL_AXIS_VERTICAL));
        list.dispatchNestedScroll(0, 30, 0, 0, null);
        idle();
        // The button moves down by its height plus its bottom margin, enough to leave the screen.
        assertEquals(button.getHeight() + params.bottomMargin, button.getTranslationY(), 0.5f);
        // With a height of 0 and no margin, a button that never moved would pass the check above.
        assertTrue(button.getHeight() > 0);

        // Scrolling 30 back up returns it to no translation.
        list.dispatchNestedScroll(0, -30, 0, 0, null);
        idle();
        assertEquals(0f, button.getTranslationY(), 0.01f);
    }
}
