// Stand-in for the host's environment flags. The plug-in runs inside the host unless whoever
// starts it on its own (NovelProxyActivity outside the host) says so with setNovelStandalone(true).
package com.tencent.mtt.base.utils;

public class EnvironmentUtils {
    private static volatile boolean sNovelStandalone;

    public static boolean isNovelStandalone() {
        return sNovelStandalone;
    }

    public static void setNovelStandalone(boolean standalone) {
        sNovelStandalone = standalone;
    }
}
