/*
 * Supplies one lazily created helper for the note.db database at schema version 1, and hands table
 * creation and upgrades to NotesTable inside a transaction. Writable connections get foreign keys
 * switched on each time they open. resetDatabase clears the AUTOINCREMENT counters kept in
 * sqlite_sequence but does not delete note rows.
 */
package com.tortavio.note.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class NoteSQLOpenHelper extends SQLiteOpenHelper {

    /**
     * Created by the first getInstance call and reused afterwards, so Context arguments from later
     * calls are ignored.
     */
    private static NoteSQLOpenHelper instance;

    /**
     * Raising this number makes the framework call onUpgrade with the old and new versions on the
     * next open.
     */
    private static final int DATABASE_VERSION_CURRENT = 1;
    private static final String DATABASE_NAME = "note.db";

    static NoteSQLOpenHelper getInstance(Context context){
        if(instance == null)
            instance = new NoteSQLOpenHelper(context);
        return instance;
    }

    private NoteSQLOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION_CURRENT);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.beginTransaction();
        NotesTable.onCreate(db);
        // Marks the work for commit; without it, endTransaction would roll back the table
        // creation.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.beginTransaction();
        NotesTable.onUpgrade(db, oldVersion, newVersion);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        if (!db.isReadOnly())
            db.execSQL("PRAGMA foreign_keys=ON;");
    }

    public void resetDatabase(){
        SQLiteDatabase db = getWritableDatabase();
        resetDatabase(db);
    }

    public void resetWidgetDatabase(){
        SQLiteDatabase db = getWritableDatabase();
        resetWidgetDatabase(db);
    }

    public void resetDatabase(SQLiteDatabase db){
        db.beginTransaction();
        db.execSQL("PRAGMA foreign_keys=OFF;");

        db.delete("sqlite_sequence", null, null); // reset ID -> should start at 1 afterwards

        db.execSQL("PRAGMA foreign_keys=ON;");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    private void resetWidgetDatabase(SQLiteDatabase db){
        db.beginTransaction();
        db.execSQL("PRAGMA foreign_keys=OFF;");

        db.execSQL("PRAGMA foreign_keys=ON;");
        db.setTransactionSuccessful();
        db.endTransaction();
    }
}
