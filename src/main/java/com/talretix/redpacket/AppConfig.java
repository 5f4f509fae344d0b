/*
 * Holds the fixed table that maps each value of the share counter to the channel used for the next
 * share.
 */
package com.talretix.redpacket;

/**
 * Share steps: STEP_TABLE[shareType] picks how the next share goes out (shareType runs 0-9 and
 * wraps): 0 WeChat moments link, 1 QZone download link, 2 QR poster image, 3 WeChat friend link.
 */
public class AppConfig {

    public static final int[] STEP_TABLE = {0, 1, 2, 3, 0, 2, 1, 3, 0, 2};
}
