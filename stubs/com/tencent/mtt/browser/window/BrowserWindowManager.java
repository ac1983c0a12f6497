// Stand-in for the host browser's browser-window manager; the same window as WindowManager's.
package com.tencent.mtt.browser.window;

public class BrowserWindowManager {
    private static final BrowserWindowManager instance = new BrowserWindowManager();

    public static BrowserWindowManager getInstance() {
        return instance;
    }

    public BrowserWindow getCurrentWindow() {
        return WindowManager.getInstance().getCurrentWindow();
    }

    public BrowserPage getCurrentPage() {
        return getCurrentWindow().getCurrentPage();
    }
}
