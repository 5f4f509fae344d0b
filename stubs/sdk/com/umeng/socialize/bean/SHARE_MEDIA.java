package com.umeng.socialize.bean;

/**
 * Stand-in for the Umeng social SDK's share platforms: the ones the app shares to.
 */
public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QZONE, QQ
}
