/*
 * Gives an activity a full-screen window with no title bar. requestWindowFeature throws once
 * content has been added, hence the call order.
 */
package com.talretix.redpacket.util;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class WindowFlagUtil {

    /** Hides the title and the status bar; call before setContentView. */
    public static void setFullscreen(Activity activity) {
        activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
