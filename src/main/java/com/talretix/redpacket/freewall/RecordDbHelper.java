/*
 * Declares the local SQLite database that RecordManager uses: two tables, record and signrecord,
 * each mapping a package name to a millisecond timestamp stored as text.
 */
package com.talretix.redpacket.freewall;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class RecordDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "wxbook";
    private static final int DB_VERSION = 1;
    private static final String TABLE_RECORD = "record";
    private static final String CREATE_RECORD_SQL = "create table " + TABLE_RECORD
            + " (_id integer primary key autoincrement,"
            + "pname varchar(80)," + "time varchar(80)" + ")";
    private static final String CREATE_SIGN_RECORD_SQL = "create table signrecord" +
            " (_id integer primary key autoincrement," + "pname varchar(80)," +
            "signtime varchar(80)" + ")";

    public RecordDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, and builds both tables in one pass.
        db.execSQL(CREATE_RECORD_SQL);
        db.execSQL(CREATE_SIGN_RECORD_SQL);
    }

    /**
     * Does nothing, so a higher DB_VERSION leaves the existing tables as they are.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
