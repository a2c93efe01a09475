package com.elnono.spatial.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.elnono.spatial.utilities.MapUtils;

/**
 * The S-JTSK shift grid database (table sjtsk_grid: northing, easting, shift_northing,
 * shift_easting). A grid shipped as the asset sjtsk_grid.db is copied in on first use; without
 * one the table is created empty, and coordinates are then transformed without a shift.
 */
public class GridDatabaseHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "sjtsk_grid.db";

    public GridDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, 1);
        MapUtils.Companion.copyDatabaseFromAssets(context, DATABASE_NAME);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS sjtsk_grid (northing REAL, easting REAL, shift_northing REAL, shift_easting REAL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
