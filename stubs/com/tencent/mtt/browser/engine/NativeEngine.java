// Stand-in for the host browser's native-page engine (the engine that shows qb:// native pages).
package com.tencent.mtt.browser.engine;

public class NativeEngine extends BrowserEngine {
}
