/*
 * Declares a two-method interface that reports an operation's outcome as either a result string or
 * an error string.
 */
package com.talretix.redpacket.freewall;

public interface Callback {
    void onSuccess(String result);

    void onFailure(String error);
}
