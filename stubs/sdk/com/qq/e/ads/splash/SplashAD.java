package com.qq.e.ads.splash;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

/**
 * Stand-in for the GDT splash ad: an ad network with no ad to show, so it posts onNoAD to its
 * listener on the main thread.
 */
public class SplashAD {

    public SplashAD(Activity activity, ViewGroup container, View skipContainer, String appId, String posId,
            final SplashADListener listener, int fetchDelay) {
        // appId, posId, fetchDelay and both views are ignored and nothing is fetched, whereas the
        // GDT SplashAD fetches an ad and shows it in container.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onNoAD(404); // no ad to show
            }
        });
    }
}
