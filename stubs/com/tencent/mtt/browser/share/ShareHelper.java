// Stand-in for the host's share/recharge (Midas) helper. Each request is recorded; billing answers
// unpaid: the listener gets onShareFailed(-1) on the main thread, unless a test has called
// setPaid(true), in which case it gets onShareSuccess().
package com.tencent.mtt.browser.share;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class ShareHelper {
    public static final int ERROR_UNPAID = -1;

    private static final ArrayList<ShareInfo> sRequests = new ArrayList<ShareInfo>();
    private static volatile boolean sPaid;

    /** For tests only: whether recharges succeed. */
    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    public static List<ShareInfo> getRequests() {
        synchronized (sRequests) {
            return new ArrayList<ShareInfo>(sRequests);
        }
    }

    public void share(Activity activity, Object extra, ShareInfo info, final ShareListener listener) {
        synchronized (sRequests) {
            sRequests.add(info);
        }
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
