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
 * onFailedToReceiveAd and then, as the splash ends, starts the target class and finishes the
 * activity given to setTargetClass; destroy() cancels a hand-over still pending.
 */
public class TMShTmView extends View {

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
        pending = new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onFailedToReceiveAd();
                }
                if (pending == this && activity != null && target != null) {
                    pending = null;
                    activity.startActivity(new Intent(activity, target));
                    activity.finish();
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
