// Stand-in for the host browser's engine manager: the novel pages run in the native-page engine.
package com.tencent.mtt.browser.engine;

public class BrowserEngineManager {
    private static final BrowserEngineManager instance = new BrowserEngineManager();
    final NativeEngine nativeEngine = new NativeEngine();

    public static BrowserEngineManager getInstance() {
        return instance;
    }

    public BrowserEngine getCurrentEngine() {
        return nativeEngine;
    }
}
