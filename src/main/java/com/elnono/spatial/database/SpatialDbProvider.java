/*
 * Exposes the helper's SQLite database as a content provider in which the URI path names the
 * table. Each of query, insert, update and delete turns that path into a quoted table name and
 * runs the matching SQLiteDatabase call. The helper is built in onCreate and opens the database on
 * the first read or write. Writes notify observers of the request URI, and query cursors register
 * for that URI, so open cursors learn of later changes.
 */
package com.elnono.spatial.database;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

public class SpatialDbProvider extends ContentProvider {

    private static final String AUTHORITY = "com.elnono.spatial.database.SpatialDbProvider";
    /**
     * Content URI for the spatial_ref_sys table; its path becomes the table name through tableOf.
     */
    public static final Uri SPATIAL_REF_URI = Uri.parse("content://" +
            AUTHORITY + "/spatial_ref_sys");
    private static final UriMatcher sURIMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private SpatialDbHelper mDB;

    /**
     * Drops the leading slash of the path and wraps the rest in double quotes, doubling any inner
     * quote, so the name is read as an identifier: /spatial_ref_sys gives "spatial_ref_sys", and
     * /a"b gives "a""b".
     */
    private static String tableOf(Uri uri) {
        String name = uri.getPath().substring(1, uri.getPath().length());
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = tableOf(uri);
        int delCount = 0;
        SQLiteDatabase db = mDB.getWritableDatabase();
        delCount = db.delete(table, selection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);

        return delCount;
    }

    @Override
    public String getType(Uri uri) {
        // Reports the code sURIMatcher returns for the URI, written as decimal text.
        return Integer.toString(sURIMatcher.match(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = 0;
        String table = tableOf(uri);

        SQLiteDatabase db = mDB.getWritableDatabase();
        try {

            // insertOrThrow returns the new rowid; a positive id is appended to the request URI,
            // so row 7 in spatial_ref_sys yields a URI ending /spatial_ref_sys/7.
            id = db.insertOrThrow(table, null, values);
            if (id > 0) {
                Uri _uri =
                        ContentUris.withAppendedId(uri, id);
                getContext().getContentResolver().notifyChange(uri, null);

                return _uri;
            }
            throw new SQLException("Failed to insert row into " + uri);
        } catch (SQLiteConstraintException e) {
            return null;
        }
    }

    @Override
    public boolean onCreate() {
        // Only builds the helper; no database opens until a request calls getReadableDatabase or
        // getWritableDatabase.
        mDB = new SpatialDbHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        SQLiteQueryBuilder sqb = new SQLiteQueryBuilder();

        String table = tableOf(uri);

        sqb.setTables(table);

        cursor = sqb.query(
                mDB.getReadableDatabase(),   /* The database to query */
                projection,	    /* The columns to return from the query */
                selection,	/* The columns for the where clause */
                selectionArgs,    /* The values for the where clause */
                null,           /* don't group the rows */
                null,            /* don't filter by row groups */
                sortOrder        /* The sort order */
        );

        // Ties the cursor to the request URI so the notifyChange calls made by insert, update and
        // delete reach it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where,
                      String[] whereArgs) {
        String table = tableOf(uri);

        int updCount = 0;
        SQLiteDatabase db = mDB.getWritableDatabase();
        updCount = db.update(table, values, where, whereArgs);
        getContext().getContentResolver().notifyChange(uri, null);
        return updCount;
    }
}
