// Stand-in for the host browser's mode manager: keeps which display modes (bit flags) are entered.
package com.tencent.mtt.browser.window;

public class BrowserModeManager {
    private static final BrowserModeManager instance = new BrowserModeManager();
    int modes;

    public static BrowserModeManager getInstance() {
        return instance;
    }

    public synchronized void enterMode(Object owner, int mode) {
        modes |= mode;
    }

    public synchronized void exitMode(Object owner, int mode) {
        modes &= ~mode;
    }
}
