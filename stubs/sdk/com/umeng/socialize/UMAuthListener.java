package com.umeng.socialize;

import com.umeng.socialize.b.c;

import java.util.Map;

/**
 * Stand-in for the Umeng social SDK's sign-in listener: UMShareAPI reports the WeChat account (or
 * why there is none) here.
 */
public interface UMAuthListener {

    void onComplete(c platform, int action, Map<String, String> data);

    void onError(c platform, int action, Throwable t);

    void onCancel(c platform, int action);
}
