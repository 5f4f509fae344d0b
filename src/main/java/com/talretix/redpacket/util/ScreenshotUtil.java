/*
 * Renders a view off screen into a new ARGB_8888 bitmap of exactly the given size. Both measure
 * specs are EXACTLY, so the view's own layout params cannot change the result.
 */
package com.talretix.redpacket.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

public class ScreenshotUtil {

    /** Lays the (detached) view out at width x height pixels and draws it into a bitmap. */
    public static Bitmap captureView(View view, int width, int height) {
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        // Four bytes a pixel: 1080 x 1920 takes 8,294,400 bytes.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }
}
