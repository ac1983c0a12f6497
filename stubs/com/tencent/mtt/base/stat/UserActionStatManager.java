// Stand-in for the host's user-action statistics: nothing is recorded.
package com.tencent.mtt.base.stat;

public class UserActionStatManager {
    private static final UserActionStatManager sInstance = new UserActionStatManager();

    public static UserActionStatManager getInstance() {
        return sInstance;
    }

    public void record(String action) {
    }
}
