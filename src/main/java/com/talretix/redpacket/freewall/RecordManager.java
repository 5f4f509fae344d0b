/*
 * Stores and looks up two timestamps per package name, one in the record table and one in
 * signrecord, through a single writable database that one shared instance holds. Both save methods
 * stamp the current time, inserting a row or updating the existing one, and both getters scan
 * their table and return the stored millis or -1. Every public method reopens the helper and
 * database first if they were closed, so calls made after close() still work. close() also clears
 * the shared instance, so the next getInstance builds a new one.
 */
package com.talretix.redpacket.freewall;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

public class RecordManager {

    /**
     * Set lazily by getInstance and cleared by close(); every caller shares this one object and
     * its open database.
     */
    public static RecordManager instance;
    private RecordDbHelper dbHelper;
    private SQLiteDatabase database = null;
    private Context context;

    public RecordManager(Context context) {
        this.context = context;
        dbHelper = new RecordDbHelper(context);
        // The database opens at construction, on the caller's thread, and onCreate runs here on
        // first use.
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Only the first context passed in is kept; contexts passed in later calls are ignored while
     * the instance exists.
     */
    public static RecordManager getInstance(Context context) {
        if (instance == null) {
            instance = new RecordManager(context);
        }
        return instance;
    }

    public void saveRecord(String pname) {

        Cursor cursor = null;

        // Rebuilds the helper and database whenever close() or anything else has left the handle
        // null or closed; the same guard starts every public method.
        if (database == null || !database.isOpen()) {
            if (database != null) {
                database.close();
                database = null;
            }
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
            dbHelper = new RecordDbHelper(context);
            database = dbHelper.getWritableDatabase();
        }
        try {
            // The lookup only decides between update and insert; because insert runs only when no
            // row matches, this method keeps one row per package.
            cursor = database.query("record", null, "pname=?", new String[]{pname}, null, null, " _id");
            ContentValues values = new ContentValues();
            if (cursor.getCount() > 0) {
                values.put("pname", pname);
                // The time is stored as decimal text, which getRecordTime parses back with
                // Long.parseLong.
                values.put("time", String.valueOf(System.currentTimeMillis()));
                database.update("record", values, "pname=?", new String[]{"" + pname});
            } else {
                values.put("pname", pname);
                values.put("time", String.valueOf(System.currentTimeMillis()));
                database.insert("record", null, values);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    public long getRecordTime(String pname) {
        if (database == null || !database.isOpen()) {
            if (database != null) {
                database.close();
                database = null;
            }
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
            dbHelper = new RecordDbHelper(context);
            database = dbHelper.getWritableDatabase();
        }
        Cursor cursor = null;
        long time = -1;
        try {
            // The whole table is read in _id order and matched in Java, so if several rows share a
            // name the last one wins.
            cursor = database.query("record", null, null, null, null, null, " _id");
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int pnameIndex = cursor.getColumnIndex("pname");
                    int timeIndex = cursor.getColumnIndex("time");
                    if (pnameIndex != -1 && timeIndex != -1) {
                        String rowPname = cursor.getString(pnameIndex);
                        // A null pname never matches, because equals is called on the row value,
                        // so the result stays -1.
                        if (!TextUtils.isEmpty(rowPname) && cursor.getString(pnameIndex).equals(pname)) {
                            String rowTime = cursor.getString(timeIndex);
                            if (!TextUtils.isEmpty(rowTime)) {
                                // Non-numeric text throws here; the catch below ends the scan and
                                // returns whatever value was last parsed, or -1.
                                time = Long.parseLong(cursor.getString(timeIndex));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return time;
    }


    /**
     * Works like saveRecord, but writes the signtime column of signrecord.
     */
    public void saveSignRecord(String pname) {
        Cursor cursor = null;

        if (database == null || !database.isOpen()) {
            if (database != null) {
                database.close();
                database = null;

            }
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
            dbHelper = new RecordDbHelper(context);
            database = dbHelper.getWritableDatabase();
        }
        try {
            cursor = database.query("signrecord", null, "pname=?", new String[]{pname}, null, null, " _id");
            ContentValues values = new ContentValues();
            if (cursor.getCount() > 0) {
                values.put("pname", pname);
                values.put("signtime", String.valueOf(System.currentTimeMillis()));
                database.update("signrecord", values, "pname=?", new String[]{"" + pname});
            } else {
                values.put("pname", pname);
                values.put("signtime", String.valueOf(System.currentTimeMillis()));
                database.insert("signrecord", null, values);
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    /**
     * Works like getRecordTime, but reads signtime; TaskManager subtracts day offsets from this
     * value and compares the result with the record time.
     */
    public long getSignRecordTime(String pname) {

        if (database == null || !database.isOpen()) {
            if (database != null) {
                database.close();
                database = null;
            }
            if (dbHelper != null) {
                dbHelper.close();
                dbHelper = null;
            }
            dbHelper = new RecordDbHelper(context);
            database = dbHelper.getWritableDatabase();
        }

        Cursor cursor = null;
        long time = -1;
        try {
            cursor = database.query("signrecord", null, null, null, null, null, " _id");
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    int pnameIndex = cursor.getColumnIndex("pname");
                    int signTimeIndex = cursor.getColumnIndex("signtime");
                    if (pnameIndex != -1 && signTimeIndex != -1) {
                        String rowPname = cursor.getString(pnameIndex);
                        if (!TextUtils.isEmpty(rowPname) && cursor.getString(pnameIndex).equals(pname)) {
                            String rowTime = cursor.getString(signTimeIndex);
                            if (!TextUtils.isEmpty(rowTime)) {
                                time = Long.parseLong(cursor.getString(signTimeIndex));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return time;

    }

    /**
     * Other holders of this object keep working after close(), because each method reopens the
     * database when it finds the handle null.
     */
    public void close() {
        if (database != null) {
            database.close();
            database = null;
        }
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        if (instance != null) {
            instance = null;
        }
    }

}
