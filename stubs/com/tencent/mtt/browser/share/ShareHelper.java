// Stand-in for the host's share/recharge (Midas) helper. Billing answers unpaid: the listener gets onShareFailed(-1) on the main thread, unless a test has called
// setPaid(true), in which case it gets onShareSuccess().
package com.tencent.mtt.browser.share;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;


public class ShareHelper {
    public static final int ERROR_UNPAID = -1;

    private static volatile boolean sPaid;

    /** For tests only: whether recharges succeed. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public void share(Activity activity, Object extra, ShareInfo info, final ShareListener listener) {
        if (listener == null) return;
        final boolean paid = sPaid;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (paid) listener.onShareSuccess();
                else listener.onShareFailed(ERROR_UNPAID);
            }
        });
    }
}
