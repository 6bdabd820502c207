/*
 * Reads the active network from ConnectivityManager to tell whether it is connected and whether it
 * is Wi-Fi or mobile.
 */
package com.brivanix.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

public class NetworkUtils {

    /**
     * @return Pair(wifi connected, mobile connected), both read from the active network.
     */
    public static Pair<Boolean, Boolean> checkConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // No active network, or one that is not connected, gives (false, false). Because the
        // network has one type, at most one value is true: Wi-Fi gives (true, false).
        boolean connected = info != null && info.isConnected();
        return new Pair<>(connected && info.getType() == ConnectivityManager.TYPE_WIFI,
                connected && info.getType() == ConnectivityManager.TYPE_MOBILE);
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
