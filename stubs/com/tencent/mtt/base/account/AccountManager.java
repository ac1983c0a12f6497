// Stand-in for the host's sign-in service. It answers "not logged in"; only an explicit call to
// login(...) or notifyLoginFailed(...) (a test, or the login-window stand-in) changes that and
// tells the registered listeners on the calling thread.
package com.tencent.mtt.base.account;

import java.util.ArrayList;

public class AccountManager {
    /** User id of the signed-out (default) user; its database is default_user.db. */
    public static final String DEFAULT_USER_ID = "default_user";

    public interface LoginListener {
        void onLoginSuccess();

        void onLoginFailed(int errorCode, String errorMsg);
    }

    private final ArrayList<LoginListener> listeners = new ArrayList<LoginListener>();
    private AccountInfo current = new AccountInfo();

    protected AccountManager() {
    }

    public static AccountManager getInstance() {
        return AccountService.getInstance();
    }

    public synchronized void addLoginListener(LoginListener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public synchronized void removeLoginListener(LoginListener l) {
        listeners.remove(l);
    }

    public synchronized AccountInfo getCurrentAccount() {
        return current;
    }

    public AccountInfo getCurrentUserInfo() {
        return getCurrentAccount();
    }

    public boolean isLoggedIn() {
        return getCurrentAccount().isLogined();
    }

    public boolean isUserLogined() {
        return isLoggedIn();
    }

    public String getCurrentUserId() {
        AccountInfo info = getCurrentAccount();
        return info.isLogined() ? info.getQQorWxId() : DEFAULT_USER_ID;
    }

    public String getAccountId() {
        return getCurrentUserId();
    }

    /** Signs in with info (null or a TYPE_NONE info signs out) and tells listeners of a sign-in. */
    public void login(AccountInfo info) {
        AccountInfo now = info != null ? info : new AccountInfo();
        synchronized (this) {
            current = now;
        }
        if (now.isLogined()) {
            for (LoginListener l : snapshot()) l.onLoginSuccess();
        }
    }

    /** Reports a failed or cancelled sign-in to the listeners; the state stays as it is. */
    public void notifyLoginFailed(int errorCode, String errorMsg) {
        for (LoginListener l : snapshot()) l.onLoginFailed(errorCode, errorMsg);
    }

    private synchronized ArrayList<LoginListener> snapshot() {
        return new ArrayList<LoginListener>(listeners);
    }
}
