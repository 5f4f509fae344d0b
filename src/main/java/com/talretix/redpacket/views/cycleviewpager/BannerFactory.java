/*
 * Builds one carousel page: a centre-cropped ImageView whose picture Glide loads from the url,
 * with the launcher icon shown until the picture arrives.
 */
package com.talretix.redpacket.views.cycleviewpager;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.talretix.redpacket.R;

/** Makes a banner page: an ImageView loading the picture at the url. */
public class BannerFactory {

    public static ImageView createImageView(Context context, String url) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Glide.with(context).load(url).placeholder(R.mipmap.ic_launcher).into(imageView);
        return imageView;
    }
}
