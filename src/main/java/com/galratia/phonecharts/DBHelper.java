package com.galratia.phonecharts;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the app's one database file, shared by all screens. LoadActivity creates and replaces the
 * csv_data table itself, so no table is created here.
 */
class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "phonecharts.db";
    private static final int DATABASE_VERSION = 1;

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
