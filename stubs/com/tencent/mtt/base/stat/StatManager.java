// Stand-in for the host's statistics service: nothing is recorded or sent.
package com.tencent.mtt.base.stat;

import java.util.Map;

public class StatManager {
    private static final StatManager sInstance = new StatManager();

    public static StatManager getInstance() {
        return sInstance;
    }

    public void record(int id) {
    }

    public void recordAction(String action) {
    }

    public void reportAction(String action) {
    }

    public void userBehaviorStatistics(String action) {
    }

    public void statWithBeacon(String event, Map<String, String> values) {
    }
}
