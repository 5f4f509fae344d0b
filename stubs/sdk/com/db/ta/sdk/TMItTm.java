package com.db.ta.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the TuiA interstitial ad: an ad network with no ad to show, so loadAd posts
 * onFailedToReceiveAd; destroy() cancels a report still pending.
 */
public class TMItTm {

    private final Handler main = new Handler(Looper.getMainLooper());
    private TmListener listener;
    private Runnable pending;

    public TMItTm(Activity activity) {
    }

    public void setAdListener(TmListener listener) {
        this.listener = listener;
    }

    public void loadAd(int slotId) {
        destroy();
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (listener != null) {
                    listener.onFailedToReceiveAd();
                }
            }
        };
        main.post(pending);
    }

    public void destroy() {
        if (pending != null) {
            main.removeCallbacks(pending);
            pending = null;
        }
    }
}
