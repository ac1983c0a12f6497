// Stand-in for the host browser's window manager: one browser window (id 1).
package com.tencent.mtt.browser.window;

public class WindowManager {
    private static WindowManager instance;
    final BrowserWindow window = new BrowserWindow(1);

    public static synchronized WindowManager getInstance() {
        if (instance == null) {
            instance = new WindowManager();
        }
        return instance;
    }

    public static synchronized boolean hasInstance() {
        return instance != null;
    }

    public BrowserWindow getCurrentWindow() {
        return window;
    }

    /** True when the browser window shows the novel shelf. */
    public boolean hasShelfWindow() {
        BrowserPage page = window.getCurrentPage();
        String url = page != null ? page.getUrl() : null;
        return url != null && url.startsWith("qb://ext/novel/shelf");
    }
}
