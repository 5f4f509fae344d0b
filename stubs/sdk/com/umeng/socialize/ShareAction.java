package com.umeng.socialize;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

/**
 * Stand-in for the Umeng social SDK's share builder: a share goes through the WeChat/QQ client,
 * so it succeeds when a WeChat account is signed in (the account file of UMShareAPI has a
 * unionid) and fails otherwise. Text, link, title and image are not looked at.
 */
public class ShareAction {

    private final Handler main = new Handler(Looper.getMainLooper());
    private SHARE_MEDIA platform;
    private UMShareListener listener;

    public ShareAction(Activity activity) {
    }

    public ShareAction withText(String text) {
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    public ShareAction withTargetUrl(String url) {
        return this;
    }

    public ShareAction withTitle(String title) {
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public void share() {
        IllegalStateException error = null;
        try {
            UMShareAPI.account();
        } catch (IllegalStateException e) {
            error = e;
        }
        final IllegalStateException failure = error;
        final SHARE_MEDIA to = platform;
        final UMShareListener callback = listener;
        if (callback == null) {
            return;
        }
        // onCancel is never called here, since no client opens, whereas Umeng's ShareAction hands
        // the share to the chosen platform's app, where the user may cancel.
        main.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    callback.onError(to, failure);
                } else {
                    callback.onResult(to);
                }
            }
        });
    }
}
