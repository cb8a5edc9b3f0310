/*
 * Creates the app's SQLite schema in one database file at version 1: five tables, each keyed by an
 * autoincrementing _id. SQLiteOpenHelper calls onCreate only when that file does not exist yet, so
 * these statements run once per install. DatabaseManager and the tests reach the tables by the
 * names and column names used here.
 */
package com.valvotix.CrossHtmlVideo;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local store: the tables that DatabaseManager reads and writes.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "valvotix.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        // The null factory gives the default cursors. The name and version passed here decide
        // which file is opened and whether onCreate or onUpgrade runs.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // BaseE12 reads paired_devices' columns 1 to 3 by index.
        db.execSQL("CREATE TABLE paired_devices (_id INTEGER PRIMARY KEY AUTOINCREMENT, device_name TEXT, "
                + "device_type TEXT, status TEXT, created_at TEXT, updated_at TEXT)");
        db.execSQL("CREATE TABLE sess_logs (_id INTEGER PRIMARY KEY AUTOINCREMENT, content_id TEXT, logs TEXT, "
                + "updated_time TEXT)");
        db.execSQL("CREATE TABLE annotation_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, doc_id TEXT, "
                + "annotation_data TEXT)");
        // DatabaseManagerTest reads latitude back under this exact column name, lattiude, so
        // queries must use the spelling as it stands.
        db.execSQL("CREATE TABLE gps_details (_id INTEGER PRIMARY KEY AUTOINCREMENT, userId TEXT, lattiude TEXT, "
                + "longitude TEXT, altitude TEXT, date_time TEXT, serverId TEXT, data_mode TEXT)");
        // A row here carries only its id. It is added with an empty ContentValues and "_id" as the
        // null-column hack, which gives the next autoincremented id.
        db.execSQL("CREATE TABLE silent_notification_data (_id INTEGER PRIMARY KEY AUTOINCREMENT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
