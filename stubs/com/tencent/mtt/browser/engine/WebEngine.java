// Stand-in for the host browser's web engine.
package com.tencent.mtt.browser.engine;

public class WebEngine extends BrowserEngine {
    private static final WebEngine instance = new WebEngine();

    public static WebEngine getInstance() {
        return instance;
    }

    /** The Android WebView behind IX5WebView evaluates a JSON object literal inside a javascript: URL. */
    public boolean supportsObjectArgs() {
        return true;
    }
}
