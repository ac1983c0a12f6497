// Stand-in for the host's second application-context holder; it shares ContextHolder's context.
package com.tencent.mtt;

import android.content.Context;

public class AppContextHolder {
    public static Context getAppContext() {
        return ContextHolder.getAppContext();
    }
}
