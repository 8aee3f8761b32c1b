/*
 * Keeps home-screen widgets in step with rows of the notes content provider, matched by the
 * widget_id column. onUpdate reads every note into a map keyed by widget id and inserts a row of
 * default values for any widget that has none. It then builds each widget's views, choosing the
 * layout from the background color, and sets a click that opens EditNoteActivity for that widget.
 * onDeleted looks at is_in_list to decide whether the widget's note is only detached from the
 * widget or deleted. Provider errors in both methods are logged and swallowed.
 */
package com.tortavio.note;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RemoteViews;

import com.tortavio.note.db.NoteContentProvider;
import com.tortavio.note.model.Note;

import java.util.HashMap;
import java.util.Map;

public class SimpleWidgetProvider extends AppWidgetProvider {

    private static final String TAG = "SimpleWidgetProvider";

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
        // The cursor starts as null so the finally block closes it only if the query returned one.
        Cursor cursor = null;
        // isInList stays null when no row matches or the column is null, and that sends control to
        // the delete branch.
        Integer isInList = null;
        try {
            cursor = context.getContentResolver().query(NoteContentProvider.NOTES_CONTENT_URI,
                    new String[]{"is_in_list"}, "widget_id = ?",
                    new String[]{String.valueOf(appWidgetIds[0])}, null);
            //Check if cursor has the item with widget id.
            if (cursor != null && cursor.moveToFirst() &&
                    !cursor.isNull(cursor.getColumnIndex("is_in_list"))) {
                isInList = cursor.getInt(cursor.getColumnIndex("is_in_list"));
            }
            // If is_in_list is 1, the note is kept and only its widget_id column is reset to null.
            if (isInList != null && isInList == 1) {
                ContentValues values = new ContentValues();
                values.putNull("widget_id");
                context.getContentResolver().update(NoteContentProvider.NOTES_CONTENT_URI, values,
                        "widget_id", new String[]{String.valueOf(appWidgetIds[0])});
            }
            // Otherwise the note belongs only to the widget, so we delete it.
            else {
                context.getContentResolver().delete(NoteContentProvider.NOTES_CONTENT_URI,
                        "widget_id", new String[]{String.
                                valueOf(appWidgetIds[0])});
            }
        } catch (Exception e) {
            // Any exception is logged rather than thrown, so removing the widget itself goes on.
            Log.e(TAG, "onDeleted: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // The map starts empty, so if the query fails, every widget is treated as having no note
        // and gets a new default row.
        Map<Integer, Note> widgetIdMap = new HashMap<>();
        Cursor cursor = null;

        try {
            cursor = context.getContentResolver().query(NoteContentProvider.NOTES_CONTENT_URI,
                    null, null, null, null);

            // The map is looked up by widget id below, so it has to be built here, before the
            // finally block closes the cursor.
            widgetIdMap = Note.CreateWidgetIdMap(cursor);

        } catch (Exception e) {
            Log.e(TAG, "onUpdate: ", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        for (int widgetId : appWidgetIds) {

            Log.d(TAG, "onUpdate: widgetId: " + widgetId);

            // Getting the note from the map if possible
            Note note = widgetIdMap.get(widgetId);
            // If we didn't find the note, we create a new one
            if (note == null) {
                // The widget is drawn from this default object, and the inserted copy is what a
                // later update will find in the map.
                note = Note.defaultValues(context.getResources());

                ContentValues values = new ContentValues();
                values.put("widget_id", widgetId);
                values.put("text", note.text);
                values.put("text_color", note.textColor);
                values.put("text_size", note.textSize);
                values.put("bg_color", note.bgColor);

                Uri uri = context.getContentResolver().insert(
                        NoteContentProvider.NOTES_CONTENT_URI, values);
                // Only the result of the insert is logged; nothing depends on it here.
                Log.d(TAG, "onUpdate: result: " + uri);
            }

            // Updating the layout of the widget
            RemoteViews views;

            //Getting an array with the bg colors to define the layout for the widget background
            int[] bgColors = context.getResources().getIntArray(R.array.bg_colors);
            if (note.bgColor == bgColors[0]) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_yellow);
            } else if (note.bgColor == bgColors[1]) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_green);
            }
            else if (note.bgColor == bgColors[2]) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_blue);
            }
            else if (note.bgColor == bgColors[3]) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_pink);
            }
            else if (note.bgColor == bgColors[4]) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_black);
            }
            else if (note.bgColor == bgColors[5]) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_white);
            }
            else if (note.bgColor == bgColors[6]) {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_dark);
            }
            else {
                views = new RemoteViews(context.getPackageName(), R.layout.widget_transparent);
            }

            // Text that is empty or only whitespace shows the hint string. note.text must be
            // non-null because trim is called on it.
            views.setTextViewText(R.id.noteText, TextUtils.isEmpty(note.text.trim()) ?
                    context.getString(R.string.widget_hint) : note.text);
            views.setTextColor(R.id.noteText, note.textColor);
            // The stored size is applied in scaled pixels, the same unit the size dialog previews.
            views.setTextViewTextSize(R.id.noteText, TypedValue.COMPLEX_UNIT_SP, note.textSize);
            Log.d(TAG, "onUpdate: noteText: " + (TextUtils.isEmpty(note.text.trim()) ?
                    context.getString(R.string.widget_hint) : note.text));
            Log.d(TAG, "onUpdate: textColor: " + note.textColor);
            Log.d(TAG, "onUpdate: textSize: " + note.textSize);

            // Creating the intent for when to click on the widget (when the user clicks the widget,
            // it will open the EditNoteActivity)
            Intent intent = new Intent(context, EditNoteActivity.class);
            // The extra carries the widget id so the opened activity knows which widget's note to
            // edit.
            Bundle extras = new Bundle();
            extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
            intent.putExtras(extras);

            // Using widgetId as the request code gives each widget its own PendingIntent, because
            // extras alone don't make PendingIntents distinct. FLAG_UPDATE_CURRENT replaces the
            // extras of an existing one.
            views.setOnClickPendingIntent(R.id.noteText, PendingIntent.getActivity(context,
                    widgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
            // The built views are pushed to the widget only here, once for each id.
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }
}
