package cn.waps;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Stand-in for the Waps offer-wall SDK's utilities: isConnect() asks the ConnectivityManager
 * whether the active network is connected.
 */
public class SDKUtils {

    private final Context context;

    public SDKUtils(Context context) {
        this.context = context;
    }

    public boolean isConnect() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
