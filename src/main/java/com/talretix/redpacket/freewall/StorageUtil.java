/*
 * Returns the absolute path of the primary external storage root, looked up again on every call.
 */
package com.talretix.redpacket.freewall;

import android.os.Environment;

public final class StorageUtil {

    /** The root of the external storage, where the task downloads go. */
    public static String getRootPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
