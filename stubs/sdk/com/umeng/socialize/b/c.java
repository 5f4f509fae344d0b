package com.umeng.socialize.b;

/**
 * Stand-in for the Umeng social SDK's sign-in platform enum: WeChat is the only platform the app
 * signs in with.
 */
public enum c {
    WEIXIN
}
