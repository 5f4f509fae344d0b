package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.ContextUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng social SDK: WeChat sign-in answers with the account of the WeChat account
 * file (system property "stubs.wechat", else wechat.json in the "stubs.data" directory); no file
 * or no unionid means no WeChat account is signed in. get() records the application context for
 * ContextUtil.
 */
public class UMShareAPI {

    private static UMShareAPI instance;

    private final Handler main = new Handler(Looper.getMainLooper());

    public static synchronized UMShareAPI get(Context context) {
        if (instance == null) {
            instance = new UMShareAPI();
        }
        // recorded on every call: one application in the app, but a fresh one per Robolectric test
        Context app = context.getApplicationContext();
        try {
            Field field = ContextUtil.class.getDeclaredField("context");
            field.setAccessible(true);
            field.set(null, app == null ? context : app);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return instance;
    }

    /**
     * The activity is ignored and no WeChat app opens, so onCancel is never called, whereas
     * Umeng's doOauthVerify hands sign-in to the WeChat app and answers once it returns.
     */
    public void doOauthVerify(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        signIn(platform, 0, listener, "openid", "unionid");
    }

    public void getPlatformInfo(Activity activity, SHARE_MEDIA platform, UMAuthListener listener) {
        signIn(platform, 2, listener, "unionid", "openid", "screen_name", "profile_image_url", "gender");
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // no WeChat client activity returns here: sign-in answers from the account file at once
    }

    private void signIn(final SHARE_MEDIA platform, final int action, final UMAuthListener listener, String... keys) {
        final Map<String, String> data = new HashMap<>();
        IllegalStateException error = null;
        try {
            JSONObject account = account();
            for (String key : keys) {
                data.put(key, account.getString(key));
            }
        } catch (IllegalStateException e) {
            error = e;
        }
        final IllegalStateException failure = error;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (failure != null) {
                    listener.onError(platform, action, failure);
                } else {
                    listener.onComplete(platform, action, data);
                }
            }
        });
    }

    /** The signed-in WeChat account; IllegalStateException when there is none. */
    static JSONObject account() {
        String path = System.getProperty("stubs.wechat");
        File file = path != null ? new File(path) : new File(System.getProperty("stubs.data", "stubs/data"), "wechat.json");
        JSONObject account = null;
        if (file.exists()) {
            try (InputStream in = new FileInputStream(file)) {
                account = JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("cannot read " + file + ": " + e, e);
            }
        }
        if (account == null || account.getString("unionid") == null || account.getString("unionid").isEmpty()) {
            throw new IllegalStateException("no WeChat account");
        }
        return account;
    }
}
