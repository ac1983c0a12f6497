// Stand-in for the host browser's toaster: shows a real Android Toast on the main thread.
package com.tencent.mtt.base.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.tencent.mtt.ContextHolder;

public class Toaster {
    /** duration 0 is short, anything else long. */
    public static void showText(final String text, final int duration) {
        final Context context = ContextHolder.getAppContext();
        if (context == null || text == null) {
            return;
        }
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, text, duration == 0 ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    public static void showRes(int resId, int duration) {
        Context context = ContextHolder.getAppContext();
        if (context != null && resId != 0) {
            showText(context.getString(resId), duration);
        }
    }
}
