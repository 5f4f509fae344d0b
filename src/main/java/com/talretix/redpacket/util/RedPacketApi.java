/*
 * Wraps each server endpoint as a method that flattens its arguments into name/value pairs and
 * hands them to call. call builds an ordered parameter map, starts a new thread and passes the map
 * with BASE_URL + path to HttpUtil.getWithParams. The result reaches the caller only through its
 * Handler, so the caller's code in arg1 is what lets one handler tell several requests apart.
 * Replies arrive in whatever order the threads finish. Nothing cancels a request, so a handler can
 * get its message after its screen is gone.
 */
package com.talretix.redpacket.util;

import android.os.Handler;
import android.os.Message;

import com.talretix.redpacket.freewall.HttpUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Calls to the app's server. Each call runs on its own thread and hands the response body, or
 * null on failure, to the caller's handler as msg.obj, with the caller's code in msg.arg1.
 */
public class RedPacketApi {
    private static final String BASE_URL = "https://api.example/";
    /**
     * One shared instance; the class keeps no per-call state, so every caller can reuse it.
     */
    private static final RedPacketApi INSTANCE = new RedPacketApi();

    private RedPacketApi() {
    }

    public static RedPacketApi getInstance() {
        return INSTANCE;
    }

    public void fetchUpdateInfo(Handler handler, int code) {
        call(handler, code, "version");
    }

    public void loginUser(Handler handler, int code, String deviceId, String imei, String sign,
                          String time, String unionid, String nickname, String avatar) {
        // The literal names are the parameter names sent; they go out in argument order because
        // call keeps insertion order.
        call(handler, code, "login", "deviceId", deviceId, "imei", imei, "sign", sign,
                "time", time, "unionid", unionid, "nickname", nickname, "avatar", avatar);
    }

    public void bindUser(Handler handler, int code, String deviceId, String imei, String sign,
                         String time) {
        call(handler, code, "bind", "deviceId", deviceId, "imei", imei, "sign", sign,
                "time", time);
    }

    public void requestToken(Handler handler, int code, String sid, String payload) {
        call(handler, code, "token", "sid", sid, "payload", payload);
    }

    public void getDetailList(Handler handler, int code, String userId, String time, String sign,
                              int page) {
        // The page number is sent as decimal text, e.g. 2 becomes "2".
        call(handler, code, "detail", "user_id", userId, "time", time, "sign", sign,
                "page", String.valueOf(page));
    }

    public void getBanner(Handler handler, int code) {
        call(handler, code, "banner");
    }

    public void getMyWithdraw(Handler handler, int code, String did, String time, String v,
                              String sign) {
        call(handler, code, "withdraw/check", "did", did, "time", time, "v", v, "sign", sign);
    }

    public void withdraw(Handler handler, int code, String did, String time, String v,
                         String account, String name, String sign) {
        call(handler, code, "withdraw", "did", did, "time", time, "v", v, "account", account,
                "name", name, "sign", sign);
    }

    public void notifyShare(Handler handler, int code, String did, String hbNum, String wxname,
                            String time, String v, String sign) {
        call(handler, code, "share/notify", "did", did, "hb_num", hbNum, "wxname", wxname,
                "time", time, "v", v, "sign", sign);
    }

    public void getShareInfo(Handler handler, int code) {
        call(handler, code, "share/info");
    }

    /**
     * Sends the name/value pairs as query parameters to BASE_URL + path on a new thread.
     */
    private void call(final Handler handler, final int code, final String path,
                      String... pairs) {
        final Map<String, String> params = new LinkedHashMap<>();
        // Pairs are read two at a time. A trailing name with no value is dropped, e.g. five
        // strings give two entries. A repeated name keeps the later value in the first name's
        // position.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            params.put(pairs[i], pairs[i + 1]);
        }
        // The request runs on its own thread, so the calling thread never waits for the network.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // params is not touched after the thread starts, so the worker is its only user
                // from here on.
                String body = HttpUtil.getWithParams(BASE_URL + path, params, null);
                // obtainMessage ties the message to this handler, so sendMessage delivers it on
                // the handler's looper thread, not on this worker.
                Message msg = handler.obtainMessage();
                msg.arg1 = code;
                msg.obj = body;
                handler.sendMessage(msg);
            }
        }).start();
    }
}
