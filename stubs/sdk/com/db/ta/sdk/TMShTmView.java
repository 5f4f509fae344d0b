package com.db.ta.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the TuiA splash-ad view: an ad network with no ad to show. loadAd posts
 * onFailedToReceiveAd and then, when the splash slot's three seconds end, starts the target class and finishes the
 * activity given to setTargetClass; destroy() cancels a hand-over still pending.
 */
public class TMShTmView extends View {

    /** How long the splash slot lasts before it hands over. */
    private static final long SPLASH_MILLIS = 3000;
    private final Handler main = new Handler(Looper.getMainLooper());
    private Activity activity;
    private Class<?> target;
    private TMShTmListener listener;
    private Runnable pending;

    public TMShTmView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTargetClass(Activity activity, Class target) {
        this.activity = activity;
        this.target = target;
    }

    public void setAdListener(TMShTmListener listener) {
        this.listener = listener;
    }

    public void loadAd(int slotId) {
        destroy();
        main.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd();
                }
            }
        });
        pending = new Runnable() {
            @Override
            public void run() {
                pending = null;
                if (activity != null && target != null) {
                    activity.startActivity(new Intent(activity, target));
                    activity.finish();
                }
            }
        };
        main.postDelayed(pending, SPLASH_MILLIS);
    }

    public void destroy() {
        if (pending != null) {
            main.removeCallbacks(pending);
            pending = null;
        }
    }
}
