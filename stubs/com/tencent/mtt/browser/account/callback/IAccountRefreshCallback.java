// Stand-in for the host's token-refresh callback (result 0 = refreshed).
package com.tencent.mtt.browser.account.callback;

import android.os.IInterface;

import com.tencent.mtt.base.account.AccountInfo;

public interface IAccountRefreshCallback extends IInterface {
    void onRefreshToken(AccountInfo info, int result);
}
