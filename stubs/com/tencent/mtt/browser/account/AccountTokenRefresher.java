// Stand-in for the host's sign-in token refresher: there is no sign-in server, so a signed-in
// account's tokens are handed back as they are (0) and a signed-out one fails (-1); the answer is
// posted to the main thread.
package com.tencent.mtt.browser.account;

import android.os.Handler;
import android.os.Looper;

import com.tencent.mtt.base.account.AccountInfo;
import com.tencent.mtt.browser.account.callback.IAccountRefreshCallback;

public class AccountTokenRefresher {
    private static AccountTokenRefresher sInstance;

    public static synchronized AccountTokenRefresher getInstance() {
        if (sInstance == null) sInstance = new AccountTokenRefresher();
        return sInstance;
    }

    public void refreshToken(final AccountInfo info, final IAccountRefreshCallback callback) {
        if (callback == null) return;
        final int result = info != null && info.isLogined() ? 0 : -1;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onRefreshToken(info, result);
            }
        });
    }
}
