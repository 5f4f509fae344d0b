/*
 * Static helpers that parse date strings into Date objects and format millisecond timestamps into
 * fixed patterns, several of them with Chinese year, month and day markers. Each call builds its
 * own SimpleDateFormat, so no formatter instance is shared between threads. All of them use the
 * default time zone.
 */
package com.talretix.redpacket.freewall;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    private static final String PATTERN_DATETIME = "yyyy-MM-dd HH:mm:ss";
    private static final String PATTERN_DATE = "yyyy-MM-dd";
    private static final String PATTERN_TIME = "HH:mm:ss";

    /**
     * 将日期字符串解析为Date，支持yyyy-MM-dd和yyyy-MM-dd HH:mm:ss，失败时返回null
     *
     * @param timeStr
     * @return
     */
    public static Date parseDate(String timeStr) {
        SimpleDateFormat dateFormat = null;
        Date parsedTime = null;
        try {
            // The input must be non-null, at least 10 characters long after trimming, and must not
            // contain the text "null". Any other input returns null without being parsed.
            if (timeStr != null && !"".equals(timeStr) && timeStr.trim().length() >= 10
                    && timeStr.indexOf("null") == -1) {
                // The trimmed length picks the pattern. The 10 characters of yyyy-MM-dd select the
                // date pattern, and the 19 characters of yyyy-MM-dd HH:mm:ss select the date-time
                // pattern. For any other length no format is set, and the exception from the parse
                // call below is caught, so the method returns null.
                switch (timeStr.trim().length()) {
                case 8:
                    dateFormat = new SimpleDateFormat(PATTERN_TIME, Locale.getDefault());
                    break;
                case 10:
                    dateFormat = new SimpleDateFormat(PATTERN_DATE, Locale.getDefault());
                    break;
                case 19:
                    dateFormat = new SimpleDateFormat(PATTERN_DATETIME, Locale.getDefault());
                    break;
                default:
                    dateFormat = null;
                    break;
                }
                // The untrimmed string is parsed here, so trimming only decided which pattern to
                // use.
                parsedTime = dateFormat.parse(timeStr);
            } else {
                parsedTime = null;
            }
        } catch (Exception e) {
            // Every exception is printed and converted into a null result instead of being thrown
            // to the caller.
            parsedTime = null;
            e.printStackTrace();
        }

        return parsedTime;
    }

    /**
     * 格式化为中文日界定某号
     *
     * @param timeMillis
     * @return
     */
    public static String formatChineseDay(Long timeMillis) {
        // The argument is a boxed Long, so a null argument throws NullPointerException when it is
        // unboxed for new Date. The same holds for each formatter below.
        SimpleDateFormat sdf = new SimpleDateFormat("dd日");
        return sdf.format(new Date(timeMillis));
    }

    /**
     * 格式化为日 dd
     *
     * @param timeMillis
     * @return
     */
    public static String formatDayOfMonth(Long timeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        return sdf.format(new Date(timeMillis));
    }

    /**
     * 格式化为yyyy-MM-dd
     *
     * @param timeMillis
     * @return
     */
    public static String formatDate(Long timeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        return sdf.format(new Date(timeMillis));
    }

    /**
     * 格式化为中文年月日
     *
     * @param timeMillis
     * @return
     */
    public static String formatChineseDate(Long timeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日");
        return sdf.format(new Date(timeMillis));
    }

    /**
     * 格式化为短中文月日
     *
     * @param timeMillis
     * @return
     */
    public static String formatChineseMonthDay(Long timeMillis) {
        SimpleDateFormat sdf = new SimpleDateFormat("MM月dd日");
        return sdf.format(new Date(timeMillis));
    }

    /**
     * 格式化为时间 HH:mm:ss
     *
     * @param timeMillis
     * @return
     */
    public static String formatTime(Long timeMillis) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
        return timeFormat.format(new Date(timeMillis));
    }

    /**
     * 格式化为短日期加时间 yy-MM-dd HH:mm
     *
     * @param timeMillis
     * @return
     */
    public static String formatShortDateTime(Long timeMillis) {
        // The yy field prints only the last two digits of the year.
        SimpleDateFormat timeFormat = new SimpleDateFormat("yy-MM-dd HH:mm");
        return timeFormat.format(new Date(timeMillis));
    }

    /**
     * 格式化为短日期加时间 MM-dd HH:mm
     *
     * @param timeMillis
     * @return
     */
    public static String formatMonthDayTime(Long timeMillis) {
        SimpleDateFormat timeFormat = new SimpleDateFormat("MM-dd HH:mm");
        return timeFormat.format(new Date(timeMillis));
    }

}
