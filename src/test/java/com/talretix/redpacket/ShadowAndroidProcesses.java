/*
 * Replaces the library's process listing, under Robolectric, with a static list that tests fill:
 * run adds one entry per call, stopAll empties the list, and getRunningAppProcesses returns a
 * copy. The list is copy-on-write because a watching service can read it on another thread while a
 * test adds to it or clears it.
 */
package com.talretix.redpacket;

import android.os.Parcel;

import com.jaredrummler.android.processes.AndroidProcesses;
import com.jaredrummler.android.processes.models.AndroidAppProcess;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The device's process list (read from /proc on a phone): the apps a test has running. */
@Implements(AndroidProcesses.class)
public class ShadowAndroidProcesses {

    /**
     * Static, so it lasts across test instances; tests clear it themselves.
     */
    private static final List<AndroidAppProcess> running = new CopyOnWriteArrayList<>();

    @Implementation
    protected static List<AndroidAppProcess> getRunningAppProcesses() {
        // A copy, so callers can iterate or change it without affecting the shadow's list.
        return new ArrayList<>(running);
    }

    /** The user opened the app: its process runs. */
    public static void run(String packageName) {
        // The entry is built through the library's own Parcelable CREATOR, with values written in
        // the order it reads them. 4000 plus the list size gives each entry a different number
        // (4000, then 4001).
        Parcel parcel = Parcel.obtain();
        parcel.writeString(packageName);
        parcel.writeInt(4000 + running.size());
        parcel.writeByte((byte) 1);
        parcel.writeInt(10100);
        // Rewinds the parcel so the read starts at the package name written first.
        parcel.setDataPosition(0);
        running.add(AndroidAppProcess.CREATOR.createFromParcel(parcel));
        parcel.recycle();
    }

    /** The user left the app and it was closed. */
    public static void stopAll() {
        running.clear();
    }
}
