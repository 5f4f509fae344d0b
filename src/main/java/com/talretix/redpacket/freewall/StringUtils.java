/*
 * Maps a null string to the empty string and returns any other string unchanged.
 */
package com.talretix.redpacket.freewall;

public final class StringUtils {
    public static String nullToEmpty(String str) {
        return str == null ? "" : str;
    }
}
