// Stand-in for the host's account service: the same sign-in state as AccountManager (one instance).
package com.tencent.mtt.base.account;

public class AccountService extends AccountManager {
    private static AccountService sInstance;

    public static synchronized AccountService getInstance() {
        if (sInstance == null) sInstance = new AccountService();
        return sInstance;
    }
}
