// Stand-in for the host browser's network-state helper: reads ConnectivityManager.
package com.tencent.common.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.mtt.ContextHolder;

public class Apn {
    private static NetworkInfo activeNetwork() {
        try {
            Context ctx = ContextHolder.getAppContext();
            ConnectivityManager cm = ctx == null ? null
                    : (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            return cm == null ? null : cm.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
    }

    public static boolean isNetworkConnected() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    public static boolean isWifiMode() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
