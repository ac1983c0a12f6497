// Stand-in for the X5 web view interface; WebViewImpl backs it with an Android WebView.
package com.tencent.smtt.export.internal.interfaces;

import android.content.Context;
import android.webkit.WebView;

public interface IX5WebView {
    void loadUrl(String url);

    String getUrl();

    String getOriginalUrl();

    /** An Android WebView already has the three methods above. */
    class WebViewImpl extends WebView implements IX5WebView {
        public WebViewImpl(Context context) {
            super(context);
            getSettings().setJavaScriptEnabled(true);
        }
    }
}
