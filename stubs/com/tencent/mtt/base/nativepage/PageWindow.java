// Stand-in for the host browser's page window: the window a native page is created in.
package com.tencent.mtt.base.nativepage;

public interface PageWindow {
}
