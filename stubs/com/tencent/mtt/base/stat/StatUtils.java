// Stand-in for the host's statistics helpers.
package com.tencent.mtt.base.stat;

import android.util.Log;

public class StatUtils {
    public static String getStackTraceString(Throwable t) {
        return t == null ? "" : Log.getStackTraceString(t);
    }
}
