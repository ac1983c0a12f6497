// Stand-in for the host browser's page request: opens a URL like UrlParams.
package com.tencent.mtt.browser.page;

import com.tencent.mtt.browser.window.UrlParams;

public class PageRequest {
    final UrlParams params;

    public PageRequest(String url) {
        params = new UrlParams(url);
    }

    public PageRequest withWindowType(int windowType) {
        params.setWindowType(windowType);
        return this;
    }

    public PageRequest withSource(byte source) {
        params.setFromWhere(source);
        return this;
    }

    public void open() {
        params.open();
    }
}
