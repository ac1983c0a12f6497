// Stand-in for the host browser's page type: what a browser window shows.
package com.tencent.mtt.browser.window;

import com.tencent.mtt.browser.share.ShareBundle;

public interface BrowserPage {
    String getUrl();

    /** What the host shares for this page; null when the page has nothing to share. */
    default ShareBundle getShareBundle() {
        return null;
    }
}
