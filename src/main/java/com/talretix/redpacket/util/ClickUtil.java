/*
 * Every call resets the time shared by all callers, whether or not that call was fast. The first
 * call is never fast, because lastClickTime starts at 0.
 */
package com.talretix.redpacket.util;

/**
 * Guards against double taps: a click within a second of the last one is a fast click.
 */
public class ClickUtil {

    private static final long MIN_INTERVAL = 1000;
    private static long lastClickTime = 0;

    public static synchronized boolean isFastClick() {
        long now = System.currentTimeMillis();
        boolean fast = now - lastClickTime < MIN_INTERVAL;
        lastClickTime = now;
        return fast;
    }
}
