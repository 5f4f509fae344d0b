/*
 * Dispatches each broadcast action to one of four SplashActivity methods, so it works only while
 * the activity it was built with is alive and the receiver is registered; unknown actions are
 * ignored.
 */
package com.talretix.redpacket.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.talretix.redpacket.SplashActivity;

/**
 * Registered by SplashActivity during an update: turns DownloadService's broadcasts into the
 * splash screen's progress dialog (show_dialog opens it, update_dialog moves it, cancel_dialog
 * closes it); updateapp, sent when the download ends, lets a touch check the network again.
 */
public class UpdateReceiver extends BroadcastReceiver {

    private final SplashActivity activity;

    public UpdateReceiver(SplashActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("show_dialog".equals(action)) {
            // Missing extras fall back to 0 for the total size and null for the title.
            activity.showProgressDialog(intent.getIntExtra("updateTotalSize", 0), intent.getStringExtra("title"), null);
        } else if ("update_dialog".equals(action)) {
            // The extra key is spelled prograss; a sender that uses any other key produces
            // progress 0.
            activity.updateProgress(null, intent.getIntExtra("prograss", 0));
        } else if ("cancel_dialog".equals(action)) {
            activity.dismissProgressDialog();
        } else if ("updateapp".equals(action)) {
            activity.setNetworkAlertPending(intent.getBooleanExtra("isCantouch", false));
        }
    }
}
