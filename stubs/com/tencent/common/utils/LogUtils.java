// Stand-in for the host browser's logger: writes to android.util.Log.
package com.tencent.common.utils;

import android.util.Log;

public class LogUtils {
    public static void t(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
