/*
 * Delegates the hashing to RedPacketUtils.md5; md5Short takes substring(8, 24), which throws if
 * the full result is shorter than 24 characters.
 */
package com.talretix.redpacket.util;

/**
 * MD5 digests as lowercase hex (RedPacketUtils.md5): md5 gives all 32 characters, md5Short the
 * middle 16.
 */
public class Md5Util {

    public static String md5(String text) {
        return RedPacketUtils.md5(text);
    }

    public static String md5Short(String text) {
        return md5(text).substring(8, 24);
    }
}
