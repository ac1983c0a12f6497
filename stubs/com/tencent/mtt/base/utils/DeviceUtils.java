// Stand-in for the host's device helpers: sizes come from the current display metrics.
package com.tencent.mtt.base.utils;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;

import com.tencent.mtt.ContextHolder;

public class DeviceUtils {
    private static Resources res() {
        Context ctx = ContextHolder.getAppContext();
        return ctx != null ? ctx.getResources() : Resources.getSystem();
    }

    private static DisplayMetrics metrics() {
        return res().getDisplayMetrics();
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static int getWidth() {
        return metrics().widthPixels;
    }

    public static int getHeight() {
        return metrics().heightPixels;
    }

    public static int getScreenWidth() {
        return getWidth();
    }

    public static int getScreenHeight() {
        return getHeight();
    }

    public static int getDeviceWidth() {
        return getWidth();
    }

    public static int getDeviceHeight() {
        return getHeight();
    }

    /** The system status-bar height, or 24dp when the system does not say. */
    public static int getStatusBarHeight() {
        Resources sys = Resources.getSystem();
        int id = sys.getIdentifier("status_bar_height", "dimen", "android");
        int h = id > 0 ? sys.getDimensionPixelSize(id) : 0;
        return h > 0 ? h : Math.round(24 * metrics().density);
    }
}
