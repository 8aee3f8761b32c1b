/*
 * Defines the notes table name, its column names and its CREATE statement. onCreate runs that
 * statement, onUpgrade leaves the schema unchanged, and clear drops the table and recreates it
 * empty.
 */
package com.tortavio.note.db;

import android.database.sqlite.SQLiteDatabase;

public class NotesTable {
    public static final String TABLE_NAME = "notes_table";

    /**
     * Columns names and values
     **/
    public static final String COLUMN_LOCAL_ID = "_note_id"; // application internal id, must be 'SQL INTEGER PRIMARY KEY'
    public static final String COLUMN_WIDGET_ID = "widget_id";
    public static final String COLUMN_TEXT = "text";
    public static final String COLUMN_TEXT_COLOR = "text_color";
    public static final String COLUMN_TEXT_SIZE = "text_size";
    public static final String COLUMN_BG_COLOR = "bg_color";
    public static final String COLUMN_IS_IN_LIST = "is_in_list";


    /**
     * text_color, text_size and bg_color are NOT NULL with no default, so every insert must supply
     * them. widget_id and text may be null, and is_in_list defaults to 1. AUTOINCREMENT keeps ids
     * from being reused and records the highest one in sqlite_sequence.
     */
    private static final String DATABASE_CREATE =
            "create table "
                    + TABLE_NAME
                    + "("
                    + COLUMN_LOCAL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_WIDGET_ID + " INTEGER NULL, "
                    + COLUMN_TEXT + " TEXT NULL,"
                    + COLUMN_TEXT_COLOR + " INTEGER NOT NULL,"
                    + COLUMN_TEXT_SIZE + " INTEGER NOT NULL,"
                    + COLUMN_BG_COLOR + " INTEGER NOT NULL,"
                    + COLUMN_IS_IN_LIST + " INTEGER DEFAULT 1"
                    + ");";

    public static void onCreate(SQLiteDatabase db) {
        db.execSQL(DATABASE_CREATE);
    }

    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public static void clear(SQLiteDatabase database) {
        // IF EXISTS lets this run even when the table is missing; all existing rows are lost.
        database.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
        onCreate(database);
    }
}
