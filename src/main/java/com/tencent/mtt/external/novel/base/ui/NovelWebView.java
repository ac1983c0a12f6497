package com.tencent.mtt.external.novel.base.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.context.NovelContext;
import com.tencent.mtt.external.novel.base.core.NovelPayContext;
import com.tencent.mtt.external.novel.base.engine.NovelJsExtensionBase;
import com.tencent.mtt.external.novel.base.model.JsExtension;

/**
 * A web view of the plug-in's web pages (person center, share list), with a loading line at its
 * top. Links to plug-in addresses are offered to the client first. The page's script reaches the
 * plug-in through the JS object {@link #JS_NAME} (ReqBrowser), bound to the page that is the client.
 */
public class NovelWebView extends FrameLayout {
    /** The JS object name of the bridge on every plug-in web page. */
    public static final String JS_NAME = "novel";

    public interface Client {
        /** Returns true when the client opened the address itself (e.g. a qb://ext/novel page). */
        boolean shouldOverrideUrl(String url);
    }

    /** The loading line; shown only while its owner bar allows it (see NovelWebTitleBar). */
    public static class ProgressLine extends ProgressBar {
        /** The bar the line belongs to, or null: shown while loading. */
        public NovelWebTitleBar owner;

        public ProgressLine(Context context) {
            super(context, null, android.R.attr.progressBarStyleHorizontal);
            setMax(100);
        }

        void update(int progress) {
            setProgress(progress);
            boolean enabled = owner == null || owner.progressEnabled;
            setVisibility(enabled && progress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    public final ProgressLine progressBar;
    private final WebView web;
    private final String initialUrl;
    private Client client;
    private boolean loaded = false;
    private JsExtension jsExtension;

    @SuppressLint("SetJavaScriptEnabled")
    public NovelWebView(Context context, String url, Client client, NovelPayContext novelContext) {
        super(context);
        this.initialUrl = url;
        this.client = client;
        web = new WebView(context);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return NovelWebView.this.client != null && NovelWebView.this.client.shouldOverrideUrl(url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                progressBar.update(0);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.update(100);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                progressBar.update(newProgress);
            }
        });
        if (client instanceof NovelPage && novelContext instanceof NovelContext) {
            jsExtension = ((NovelContext) novelContext).getJsExtension();
            if (jsExtension instanceof NovelJsExtensionBase) {
                ((NovelJsExtensionBase) jsExtension).mNovelPage = (NovelPage) client;
            }
            web.addJavascriptInterface(jsExtension, JS_NAME);
        }
        addView(web, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressLine(context);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT,
                ResourceUtils.getDimensionPixelSize(R.dimen.novel_title_progress_height), Gravity.TOP));
    }

    public void setClient(Client client) {
        this.client = client;
    }

    /** With auto load on, the address the view was made with is loaded now (once). */
    public void setAutoLoad(boolean autoLoad) {
        if (autoLoad && !loaded && !TextUtils.isEmpty(initialUrl)) {
            loadUrl(initialUrl);
        }
    }

    public void loadUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        loaded = true;
        web.loadUrl(url);
    }

    public void reload() {
        if (!loaded) {
            loadUrl(initialUrl);
        } else {
            web.reload();
        }
    }

    public String getUrl() {
        String url = web.getUrl();
        return url != null ? url : initialUrl;
    }

    public boolean canGoBack() {
        return web.canGoBack();
    }

    public void goBack() {
        web.goBack();
    }

    /** Drops the shown page and its history. */
    public void clear() {
        web.stopLoading();
        web.loadUrl("about:blank");
        web.clearHistory();
    }

    public int getContentScrollY() {
        return web.getScrollY();
    }

    /** The page goes away: its JS bridge with it. */
    public void destroy() {
        if (jsExtension != null) {
            web.removeJavascriptInterface(JS_NAME);
            jsExtension.destroy();
            jsExtension = null;
        }
    }
}
