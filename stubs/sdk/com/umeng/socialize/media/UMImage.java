package com.umeng.socialize.media;

import android.content.Context;

/**
 * Stand-in for the Umeng social SDK's share image: the picture (by URL) attached to a share. No
 * client draws it here, so nothing reads it back.
 */
public class UMImage {

    public UMImage(Context context, String url) {
    }
}
