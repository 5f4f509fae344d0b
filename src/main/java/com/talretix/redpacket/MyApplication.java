/*
 * Opens one private SharedPreferences file when the process starts and lets every screen use it
 * through static typed getters and setters. onCreate must run before any getter or setter is
 * called, because prefs stays null until then. It also copies the stored shortcut flag into a
 * static field and initialises UMShareAPI.
 */
package com.talretix.redpacket;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.UMShareAPI;

/**
 * The application: keeps the stored values (user, balance, token, share step...) in one
 * SharedPreferences file, read and written through the static getters and setters.
 */
public class MyApplication extends Application {

    public static final String PREFS_NAME = "redpacket";
    /**
     * Copy of isSetShortcut, read once in onCreate; setBoolean writes only the file and does not
     * change this field.
     */
    public static boolean shortcutCreated = false;
    private static SharedPreferences prefs;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        shortcutCreated = prefs.getBoolean("isSetShortcut", false);
        UMShareAPI.get(this);
    }

    public static String getString(String key) {
        // A missing key reads as the empty string here; getInt and getLong return 0 instead.
        return prefs.getString(key, "");
    }

    public static void setString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public static int getInt(String key) {
        return prefs.getInt(key, 0);
    }

    public static void setInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        return prefs.getLong(key, 0L);
    }

    public static void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public static void setBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }
}
