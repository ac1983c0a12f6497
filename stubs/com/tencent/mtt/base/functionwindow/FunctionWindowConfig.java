// Stand-in for the host browser's function-window configuration.
package com.tencent.mtt.base.functionwindow;

import android.graphics.Color;

public class FunctionWindowConfig {
    public static class WindowParams {
        public boolean showTitleBar = true;
        public boolean showToolBar = true;
        public int backgroundColor = Color.WHITE;
    }
}
