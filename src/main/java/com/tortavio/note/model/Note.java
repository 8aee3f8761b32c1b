/*
 * Holds one note row as an immutable value and turns query cursors into notes in four shapes: a
 * map keyed by local id, a map keyed by widget id, a list, or a single note. Each factory looks up
 * columns by name, so the cursor must contain the six columns read here; is_in_list is never read.
 * The three multi-row factories always close the cursor they get, and the single-note factory
 * closes it once it finds a row. defaultValues builds a note with ids of -1 from fixed values and
 * a colour resource.
 */
package com.tortavio.note.model;

import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;

import com.tortavio.note.R;
import com.tortavio.note.db.NotesTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Note {

    public final long noteId;
    public final int widgetId;
    public final String text;
    public final int textColor;
    public final int textSize;
    public final int bgColor;

    /**
     * Stores the values as given, with no validation.
     */
    public Note(final long noteId, final int widgetId, final String text, final int textColor, final int textSize, final int bgColor){
        this.noteId = noteId;
        this.widgetId = widgetId;
        this.text = text;
        this.textColor = textColor;
        this.textSize = textSize;
        this.bgColor = bgColor;
    }

    /**
     * Walks forward from the cursor's current position, so a fresh cursor yields every row. A null
     * cursor gives an empty map, and the finally block closes the cursor even if reading fails.
     */
    public static Map<Long, Note> CreateNoteIdMap(Cursor cursor){
        Map<Long, Note> retMap = new HashMap<>();
        if(cursor != null){
            try {
                while(cursor.moveToNext()){
                    Note note = new Note(cursor.getLong(cursor.getColumnIndex(NotesTable.COLUMN_LOCAL_ID)),
                            cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_WIDGET_ID)),
                            cursor.getString(cursor.getColumnIndex(NotesTable.COLUMN_TEXT)),
                            cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_TEXT_COLOR)),
                            cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_TEXT_SIZE)),
                            cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_BG_COLOR)));
                    // A row repeating an earlier local id overwrites that entry.
                    retMap.put(note.noteId, note);
                }
            }
            finally {
                cursor.close();
            }
        }

        return retMap;
    }

    /**
     * When several rows share a widget id, only the last one read is kept, and the HashMap keeps
     * no row order.
     */
    public static Map<Integer, Note> CreateWidgetIdMap(Cursor cursor){
        Map<Integer, Note> retMap = new HashMap<>();
        if(cursor != null){
            try {
                while(cursor.moveToNext()){
                    Note note = new Note(cursor.getLong(cursor.getColumnIndex(NotesTable.COLUMN_LOCAL_ID)),
                            cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_WIDGET_ID)),
                            cursor.getString(cursor.getColumnIndex(NotesTable.COLUMN_TEXT)),
                            cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_TEXT_COLOR)),
                            cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_TEXT_SIZE)),
                            cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_BG_COLOR)));
                    retMap.put(note.widgetId, note);
                }
            }
            finally {
                cursor.close();
            }
        }

        return retMap;
    }

    /**
     * Keeps the cursor's row order, such as the sortOrder given to the query.
     */
    public static List<Note> CreateList(Cursor cursor){
        List<Note> notes = new ArrayList<>();
        if(cursor != null){
            try {
                while(cursor.moveToNext()){
                    Note item = new Note(cursor.getLong(cursor.getColumnIndex(NotesTable.COLUMN_LOCAL_ID)),
                            cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_WIDGET_ID)),
                            cursor.getString(cursor.getColumnIndex(NotesTable.COLUMN_TEXT)),
                            cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_TEXT_COLOR)),
                            cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_TEXT_SIZE)),
                            cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_BG_COLOR)));
                    notes.add(item);
                }
            }
            finally {
                cursor.close();
            }
        }
        return  notes;
    }

    /**
     * Reads only the first row and ignores the rest; returns null when the cursor is null or has
     * no rows.
     */
    public static Note CreateNote(Cursor cursor){
        Note item = null;
        if(cursor != null && cursor.moveToFirst()){
            try {
                item = new Note(cursor.getLong(cursor.getColumnIndex(NotesTable.COLUMN_LOCAL_ID)),
                        cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_WIDGET_ID)),
                        cursor.getString(cursor.getColumnIndex(NotesTable.COLUMN_TEXT)),
                        cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_TEXT_COLOR)),
                        cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_TEXT_SIZE)),
                        cursor.getInt(cursor.getColumnIndex(NotesTable.COLUMN_BG_COLOR)));
            }
            finally {
                cursor.close();
            }

        }
        return  item;
    }

    /** Returns default note data. */
    public static Note defaultValues(Resources res){
        // Ids of -1 match no stored row, since AUTOINCREMENT ids start at 1. The text is empty and
        // black at size 15, on the yellow background colour resource.
        return new Note(-1,-1,"", Color.BLACK, 15, res.getColor(R.color.bg_color_yellow));
    }
}
