package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK's platforms: the ones the app signs in with and shares to.
 */
public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QZONE, QQ
}
