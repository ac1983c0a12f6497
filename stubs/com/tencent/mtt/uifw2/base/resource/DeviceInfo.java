// Stand-in for the host UI framework's device info: the screen width from the system display metrics.
package com.tencent.mtt.uifw2.base.resource;

import android.content.res.Resources;

public class DeviceInfo {
    public static class Screen {
        public static int width = Resources.getSystem().getDisplayMetrics().widthPixels;
    }
}
