package com.umeng.socialize.utils;

import android.content.Context;

/**
 * Stand-in for the Umeng social SDK's context holder: a() is the application Context and b() its
 * package name, both recorded by UMShareAPI.get(context).
 */
public class b {

    private static Context context;

    public static Context a() {
        return context;
    }

    public static String b() {
        return context == null ? null : context.getPackageName();
    }
}
