/*
 * Receives download lifecycle events keyed by a caller-chosen name: start, percent progress,
 * completion with a file name, and an integer error code.
 */
package com.talretix.redpacket.freewall;

public interface DownloadListener2 {
    public void onStart(String name);

    public void onProgress(String name, int percent);

    public void onComplete(String name, String fileName);

    public void onError(String name, int code);
}
