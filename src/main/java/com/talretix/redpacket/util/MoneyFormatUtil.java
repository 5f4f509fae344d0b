/*
 * Turns integer amounts into yuan strings with a fixed number of decimals, using Locale.US so that
 * the decimal separator is always a dot.
 */
package com.talretix.redpacket.util;

import java.util.Locale;

/**
 * Money texts. Amounts are stored in cents (fen); the screens show yuan.
 */
public class MoneyFormatUtil {

    /** 1250 cents gives "12.50". */
    public static String formatCentsAsYuan(int cents) {
        // Negative cents keep their sign: -500 gives "-5.00".
        return String.format(Locale.US, "%.2f", cents / 100.0);
    }

    /** 1250 cents gives "12.5". */
    public static String formatCentsOneDecimal(int cents) {
        return String.format(Locale.US, "%.1f", cents / 100.0);
    }

    /** 125 tenths of a yuan (jiao) gives "12.5". */
    public static String formatTenthsAsYuan(int tenths) {
        return String.format(Locale.US, "%.1f", tenths / 10.0);
    }
}
