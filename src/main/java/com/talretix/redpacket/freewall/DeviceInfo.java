/*
 * Reads app version data, telephony and Wi-Fi identifiers, and a number stored inside the
 * installed APK, putting a fixed default in place of any value that is missing or can't be read.
 * Every method is static and stateless, so callers can use them in any order from any thread that
 * holds a Context. getIdfa passes straight through to getDeviceId(Context), and getUserAgent
 * builds on getVersionName. readYitaoConf opens the APK as a zip archive and scans its entries.
 */
package com.talretix.redpacket.freewall;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class DeviceInfo {

    /**
     * Fallbacks used by the getters below; the empty-string defaults let callers test for
     * emptiness instead of null.
     */
    public final static String DEFAULT_VERSION_NAME = "1.0.0";
    public final static int DEFAULT_VERSION_CODE = 1;
    public final static String DEFAULT_DEVICE_ID = "";
    public final static String DEFAULT_SUBSCRIBER_ID = "";
    public final static String DEFAULT_MAC_ADDRESS = "";
    public final static String DEFAULT_SSID = "";

    /**
     * Returns the app's versionCode, or 1 if it can't be read.
     */
    public static int getVersionCode(Context context) {
        int verCode = DEFAULT_VERSION_CODE;
        PackageManager pm = context.getPackageManager();
        try {
            // Flag 0 asks for no extra package data; looking up the app's own package normally
            // succeeds, and the catch keeps the default if it doesn't.
            PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(), 0);
            verCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verCode;
    }

    /**
     * Returns the app's versionName, or "1.0.0" if it can't be read.
     */
    public static String getVersionName(Context context) {
        String verName = DEFAULT_VERSION_NAME;
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(
                    context.getPackageName(), 0);
            // versionName is copied as given, so a package without one makes this method return
            // null rather than "1.0.0".
            verName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return verName;
    }

    /**
     * Returns the telephony device id, or an empty string.
     */
    public static String getDeviceId(Context context) {
        String deviceId = DEFAULT_DEVICE_ID;
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // The telephony value is read only when the service exists; a null or empty result is
            // turned back into the empty default below.
            deviceId = tm.getDeviceId();
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = DEFAULT_DEVICE_ID;
            }
        }
        return deviceId;
    }

    /**
     * Returns the hardware serial number, which needs no context.
     */
    public static String getDeviceId() {
        // Unlike the overload above, this reads the build serial and never touches telephony, so
        // the two getDeviceId methods can return different values.
        return Build.SERIAL;
    }

    /**
     * Returns the advertising id the task servers know this device by: the telephony device id.
     */
    public static String getIdfa(Context context) {
        // Gives the same value as getDeviceId(context), so it is empty when telephony gives
        // nothing, and the task URLs then carry an empty idfa parameter.
        return getDeviceId(context);
    }

    /**
     * Returns the subscriber id, or an empty string.
     */
    public static String getSubscriberId(Context context) {
        String subscriberId = DEFAULT_SUBSCRIBER_ID;
        TelephonyManager tm = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            // Same pattern as getDeviceId: null or empty from the manager becomes the empty
            // default.
            subscriberId = tm.getSubscriberId();
            if (TextUtils.isEmpty(subscriberId)) {
                subscriberId = DEFAULT_SUBSCRIBER_ID;
            }
        }
        return subscriberId;
    }


    /**
     * Returns the Wi-Fi MAC address, or an empty string.
     */
    public static String getMacAddress(Context context) {
        String macAddress = DEFAULT_MAC_ADDRESS;
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            // Both the manager and its connection info are null-checked before the MAC is read.
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                macAddress = wi.getMacAddress();
                if (TextUtils.isEmpty(macAddress)) {
                    macAddress = DEFAULT_MAC_ADDRESS;
                }
            }
        }
        return macAddress;
    }

    /**
     * Returns the SSID of the current Wi-Fi connection, or an empty string.
     */
    public static String getSsid(Context context) {
        String ssid = DEFAULT_SSID;
        WifiManager wm = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        if (wm != null) {
            WifiInfo wi = wm.getConnectionInfo();
            if (wi != null) {
                // The SSID is returned just as the platform reports it and isn't unquoted or
                // trimmed.
                ssid = wi.getSSID();
                if (TextUtils.isEmpty(ssid)) {
                    ssid = DEFAULT_SSID;
                }
            }
        }
        return ssid;
    }

    /**
     * Builds a user agent of the form alipay/version/Android/release/model.
     */
    public static String getUserAgent(Context context) {
        StringBuilder builder = new StringBuilder();
        // Example: versionName 2.3.1 on Android 9, model X1, gives "alipay/2.3.1/Android/9/X1"; a
        // null versionName becomes the text "null".
        builder.append("alipay" + "/" + getVersionName(context));
        builder.append("/Android" + "/" + Build.VERSION.RELEASE);
        builder.append("/" + Build.MODEL);
        return builder.toString();
    }

    /**
     * Reads a number from META-INF/yitao.conf inside the installed APK; 100000 if absent or invalid.
     */
    public static long readYitaoConf(Context context) {
        // Returned unchanged when the APK can't be opened, the entry is missing, or its text isn't
        // a valid long.
        long time = 100000;
        ZipFile zipFile = null;
        InputStream inputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader bufferedReader = null;
        try {
            ApplicationInfo appinfo = context.getApplicationInfo();
            String sourceDir = appinfo.sourceDir;
            // sourceDir is the path of the installed APK, which is read as an ordinary zip
            // archive.
            zipFile = new ZipFile(sourceDir);
            Enumeration<?> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = ((ZipEntry) entries.nextElement());
                String entryName = entry.getName();
                // The name match ignores case, and the scan keeps going after a match, so a later
                // matching entry overwrites the value read from an earlier one.
                if (entryName.equalsIgnoreCase("META-INF/yitao.conf")) {
                    // Entries with zero size, or an unknown size of -1, are skipped and the
                    // default stays.
                    if (entry.getSize() > 0) {
                        inputStream = zipFile.getInputStream(entry);
                        inputStreamReader = new InputStreamReader(inputStream);
                        bufferedReader = new BufferedReader(inputStreamReader);
                        String line;
                        StringBuffer sb = new StringBuffer();
                        while ((line = bufferedReader.readLine()) != null) {
                            // Lines are joined with no separator, so a file holding "12" and "34"
                            // on two lines parses as 1234.
                            sb.append(line);
                        }
                        try {
                            time = Long.parseLong(sb.toString());
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Resources close from the outermost reader inward, each in its own try, so one failed
            // close doesn't stop the rest.
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStreamReader != null) {
                try {
                    inputStreamReader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return time;
    }
}
