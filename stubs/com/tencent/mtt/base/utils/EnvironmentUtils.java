// Stand-in for the host's environment flags: the plug-in always runs inside the host here.
package com.tencent.mtt.base.utils;

public class EnvironmentUtils {
    public static boolean isNovelStandalone() {
        return false;
    }
}
