/*
 * Serves the notes table to other components through one content URI. query, insert, bulkInsert,
 * delete and update each match the URI against that single pattern first and throw
 * IllegalArgumentException for anything else. Reads use the shared helper's readable database and
 * a strict SQLiteQueryBuilder, and the returned cursor watches the queried URI. Writes use the
 * writable database and send change notifications through the resolver. Delete and update accept
 * only a bare id column name as their selection, while bulkInsert replaces the whole table in one
 * transaction.
 */
package com.tortavio.note.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class NoteContentProvider extends ContentProvider{

    /** Constants */
    public static final String AUTHORITY = "com.tortavio.note.db.NoteContentProvider";
    private static final String NOTES_BASE_PATH = "notes";
    private static final int NOTES = 1;

    public static final Uri NOTES_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + NOTES_BASE_PATH);

    /**
     * Unmatched URIs yield NO_MATCH (-1), which falls to the default branch of each switch below.
     */
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sURIMatcher.addURI(AUTHORITY, NOTES_BASE_PATH, NOTES);
    }

    /**
     * Assigned in onCreate, which the platform runs before the data methods, so they use it
     * without a null check.
     */
    private NoteSQLOpenHelper sqlOpenHelper;

    @Override
    public boolean onCreate() {
        // Takes the process-wide helper, so this provider and every other getInstance caller share
        // one database.
        sqlOpenHelper = NoteSQLOpenHelper.getInstance(getContext());
        return false;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        SQLiteDatabase db = sqlOpenHelper.getReadableDatabase();
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setStrict(true); // protection against SQL Injection

        // Each requested column maps to itself. When projection is null, the builder takes its
        // column list from this map, so a null projection returns the seven columns listed.
        Map<String,String> projectionMap = new HashMap<>();
        if(projection == null){
            projectionMap.put(NotesTable.COLUMN_LOCAL_ID, NotesTable.COLUMN_LOCAL_ID);
            projectionMap.put(NotesTable.COLUMN_WIDGET_ID, NotesTable.COLUMN_WIDGET_ID);
            projectionMap.put(NotesTable.COLUMN_TEXT, NotesTable.COLUMN_TEXT);
            projectionMap.put(NotesTable.COLUMN_TEXT_COLOR, NotesTable.COLUMN_TEXT_COLOR);
            projectionMap.put(NotesTable.COLUMN_TEXT_SIZE, NotesTable.COLUMN_TEXT_SIZE);
            projectionMap.put(NotesTable.COLUMN_BG_COLOR, NotesTable.COLUMN_BG_COLOR);
            projectionMap.put(NotesTable.COLUMN_IS_IN_LIST, NotesTable.COLUMN_IS_IN_LIST);
        }
        else {
            for(String value : projection){
                projectionMap.put(value, value);
            }
        }
        queryBuilder.setProjectionMap(projectionMap);

        // The table is set only after the match succeeds, so an unknown URI throws before any SQL
        // is built.
        switch (sURIMatcher.match(uri)){
            case NOTES:
                queryBuilder.setTables(NotesTable.TABLE_NAME);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // Group-by and having stay null; the selection, its args and sortOrder come straight from
        // the caller.
        Cursor cursor = queryBuilder.query(
                db, projection, selection, selectionArgs,
                null, // groupBy
                null, // having
                sortOrder
        );

        // make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);

        return cursor;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        // used to get MIME type, not implemented
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = sqlOpenHelper.getWritableDatabase();

        Uri nodeUri = null;
        switch (uriType){
            case NOTES:
                // With CONFLICT_REPLACE, a row whose _note_id already exists is deleted and
                // replaced by these values instead of failing. The call returns the new row id, or
                // -1 on error.
                long insertedLocalId = db.insertWithOnConflict(
                        NotesTable.TABLE_NAME,
                        null,
                        values,
                        SQLiteDatabase.CONFLICT_REPLACE
                );
                nodeUri = ContentUris.withAppendedId(uri, insertedLocalId);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(nodeUri, null);

        return nodeUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = sqlOpenHelper.getWritableDatabase();

        int rowsAffected=0;
        switch (uriType){
            case NOTES:
                try {
                    // The delete and all inserts share this transaction, so an exception midway
                    // rolls the table back to its previous contents.
                    db.beginTransaction();
                    // The table is emptied first, so after success it holds only rows built from
                    // values.
                    db.delete(NotesTable.TABLE_NAME, null, null);

                    for (ContentValues value : values) {
                        long newId = db.insertWithOnConflict(
                                NotesTable.TABLE_NAME,
                                null,
                                value,
                                SQLiteDatabase.CONFLICT_REPLACE
                        );
                        // Only positive ids are counted; failed inserts return -1 and are skipped.
                        if (newId > 0)
                            rowsAffected++;
                    }
                    // This must run before endTransaction in the finally block, otherwise the
                    // delete and inserts are rolled back.
                    db.setTransactionSuccessful();
                }
                finally {
                    db.endTransaction();
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // A notification goes out only when at least one row was inserted.
        if (rowsAffected > 0){
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return rowsAffected;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = sqlOpenHelper.getWritableDatabase();

        int rowsDeleted = 0;
        switch (uriType){
            case NOTES:
                String idSelection;
                // The selection must be exactly one of the two id column names, with the value
                // passed in selectionArgs. For example, selection "widget_id" with args {"42"}
                // deletes rows where widget_id = 42. A null or any other selection throws.
                if(NotesTable.COLUMN_WIDGET_ID.equals(selection))
                    idSelection = NotesTable.COLUMN_WIDGET_ID;
                else if(NotesTable.COLUMN_LOCAL_ID.equals(selection))
                    idSelection = NotesTable.COLUMN_LOCAL_ID;
                else
                    throw new IllegalArgumentException("Illegal selection: " + selection);
                // Returns the number of rows removed, or zero when nothing matched.
                rowsDeleted = db.delete(
                        NotesTable.TABLE_NAME,
                        idSelection + " = ?",
                        selectionArgs
                );
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        if(rowsDeleted > 0)
            getContext().getContentResolver().notifyChange(uri, null);

        return rowsDeleted;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        int uriType = sURIMatcher.match(uri);
        SQLiteDatabase db = sqlOpenHelper.getWritableDatabase();

        int rowsUpdated = 0;
        switch (uriType){
            case NOTES:
                String idSelection;
                // Same id-column rule as delete. For example, selection "_note_id" with args {"3"}
                // updates only the row whose local id is 3.
                if(NotesTable.COLUMN_WIDGET_ID.equals(selection))
                    idSelection = NotesTable.COLUMN_WIDGET_ID;
                else if(NotesTable.COLUMN_LOCAL_ID.equals(selection))
                    idSelection = NotesTable.COLUMN_LOCAL_ID;
                else
                    throw new IllegalArgumentException("Illegal selection: " + selection);
                rowsUpdated = db.update(NotesTable.TABLE_NAME,
                        values,
                        idSelection + " = ?",
                        selectionArgs
                );
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        getContext().getContentResolver().notifyChange(uri, null);

        return rowsUpdated;
    }
}
