// Stand-in for the host browser's native page: one page of a native container.
package com.tencent.mtt.base.nativepage;

public interface NativePage {
    /** True when the page can step back inside itself. */
    boolean canGoBack();

    boolean canGoForward();
}
