// Stand-in for the host browser's holder of the application context. The activity that starts the
// plug-in (or a test) sets it; until then the running process's Application is used, found through
// ActivityThread.currentApplication() (works on a device and under Robolectric).
package com.tencent.mtt;

import android.content.Context;

public class ContextHolder {
    private static Context sAppContext;

    public static void setAppContext(Context context) {
        Context app = context == null ? null : context.getApplicationContext();
        sAppContext = app != null ? app : context;
    }

    public static Context getAppContext() {
        Context held = sAppContext;
        return held != null ? held : currentApplication();
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
