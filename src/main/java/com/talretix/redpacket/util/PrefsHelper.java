/*
 * Reads and writes booleans through its own handle on the same preferences file that MyApplication
 * uses, so both see the same keys. A missing key reads as false.
 */
package com.talretix.redpacket.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.talretix.redpacket.MyApplication;

/**
 * Flags of the download service, kept in the app's preferences file.
 */
public class PrefsHelper {

    private final SharedPreferences prefs;

    public PrefsHelper(Context context) {
        prefs = context.getSharedPreferences(MyApplication.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    public void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
