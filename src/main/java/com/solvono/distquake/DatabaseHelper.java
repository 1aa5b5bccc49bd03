/*
 * Creates and versions the SQLite file holding one ranking table, with nick, country and detected
 * columns keyed by the standard _ID column.
 */
package com.solvono.distquake;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

/**
 * Opens the app's database, which caches the downloaded ranking.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "distquake.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE ranking (" + BaseColumns._ID + " INTEGER PRIMARY KEY, "
                + "nick TEXT, country INTEGER, detected INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade throws the cached rows away and rebuilds the empty table, so the ranking has
        // to be downloaded again.
        db.execSQL("DROP TABLE IF EXISTS ranking");
        onCreate(db);
    }
}
