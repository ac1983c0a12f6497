// Stand-in for the host's trace statistics: traces are not recorded.
package com.tencent.mtt.base.stat;

public class StatTracer {
    private static final StatTracer sInstance = new StatTracer();

    public static StatTracer getInstance() {
        return sInstance;
    }

    public void trace(int id) {
    }

    /** The throwable's stack trace as text (for logs). */
    public static String getThrowableInfo(Throwable t) {
        return StatUtils.getStackTraceString(t);
    }
}
