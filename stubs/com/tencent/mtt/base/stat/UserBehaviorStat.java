// Stand-in for the host's user-behaviour statistics: nothing is recorded.
package com.tencent.mtt.base.stat;

public class UserBehaviorStat {
    private static final UserBehaviorStat sInstance = new UserBehaviorStat();

    public static UserBehaviorStat getInstance() {
        return sInstance;
    }

    public void userBehavior(String action) {
    }

    public void setPageSource(String source) {
    }
}
