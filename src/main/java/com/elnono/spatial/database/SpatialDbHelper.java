/*
 * Opens the MapitSpatial.db SQLite database at schema version 1 through SQLiteOpenHelper. That
 * class calls onCreate when the file is first created and onUpgrade when the stored version is
 * lower. On creation it makes the spatial_ref_sys and android_metadata tables, then passes the
 * context and open database to MapUtils.Companion.initializeDatabase.
 */
package com.elnono.spatial.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.elnono.spatial.utilities.MapUtils;

public class SpatialDbHelper extends SQLiteOpenHelper {


    /**
     * Kept so onCreate can hand it to the initializer.
     */
    private Context context;

    public SpatialDbHelper(Context context) {
        super(context, "MapitSpatial.db", null, 1);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Tables are created before the initializer runs, so spatial_ref_sys already exists when
        // it is called.
        createTables(db);
        MapUtils.Companion.initializeDatabase(context, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // A database stored at version 1 or below has upgradeSchema applied.
        if (oldVersion <= 1) {
            upgradeSchema(db);
            Log.e("SpatialDbHelper", "Db upgraded to version 2");
        }
    }

    /**
     * An empty override stops SQLiteOpenHelper's default, which throws when the stored version is
     * higher than the requested one.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private void createTables(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS spatial_ref_sys ("
                + "srid INTEGER NOT NULL PRIMARY KEY,auth_name VARCHAR(256) NOT NULL,"
                + "auth_srid INTEGER NOT NULL,srtext TEXT NOT NULL,"
                + "proj4text VARCHAR(2048) NOT NULL"
                + ")");
        // A failure creating or filling android_metadata only prints the stack trace instead of
        // aborting onCreate.
        try {
            db.execSQL("CREATE TABLE IF NOT EXISTS android_metadata (locale TEXT)");
            db.execSQL("INSERT INTO android_metadata values ('en_us')");
        } catch (Exception e) { e.printStackTrace(); }

        // Creation also applies upgradeSchema, so a fresh database gets the same schema changes an
        // upgraded one would.
        upgradeSchema(db);
    }

    private void upgradeSchema(SQLiteDatabase db) {
    }
}
