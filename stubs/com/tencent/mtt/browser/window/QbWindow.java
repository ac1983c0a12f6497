// Stand-in for the host browser's window: one browser window with its id.
package com.tencent.mtt.browser.window;

public class QbWindow {
    final int windowId;

    public QbWindow(int windowId) {
        this.windowId = windowId;
    }

    public int getWindowId() {
        return windowId;
    }
}
