/*
 * Reports whether the active network is connected or available, returning false when there is no
 * connectivity service or no active network.
 */
package com.veldevan.ibeacons.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

    public static boolean isOnline(Context context) {
        boolean isNetworkAvailable = false;

        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo info = manager.getActiveNetworkInfo();
            if (info != null) {
                isNetworkAvailable = (info.isConnected() || info.isAvailable());
            }
        }

        return isNetworkAvailable;
    }
}
