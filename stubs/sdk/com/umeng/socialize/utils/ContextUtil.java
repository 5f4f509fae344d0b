package com.umeng.socialize.utils;

import android.content.Context;

/**
 * Stand-in for the Umeng social SDK's context holder: getContext() is the application Context and
 * getPackageName() its package name, both recorded by UMShareAPI.get(context).
 */
public class ContextUtil {

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static String getPackageName() {
        return context == null ? null : context.getPackageName();
    }
}
