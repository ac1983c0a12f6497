package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.tencent.mtt.base.page.PageContainer;
import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;

/**
 * A page that shows web content: either a title bar (titleBar) over a web view (webView), or a top
 * bar (topBar) over a web content view (contentView). Links to plug-in addresses open the plug-in
 * page; each time the page is shown onEnter is called.
 */
public class NovelPageContainer extends NovelPageBase implements NovelWebContentView.PageListener {
    protected QBLinearLayout rootLayout;
    protected QBLinearLayout contentLayout;
    protected NovelTopBar topBar;
    protected NovelWebContentView contentView;
    protected NovelWebTitleBar titleBar;
    protected NovelWebView webView;

    /** host: the page's group or window (the container). */
    public NovelPageContainer(Context context, FrameLayout.LayoutParams lp, Object host, Bundle params) {
        super(context, lp, host);
        pageParams = params;
    }

    public Bundle getPageBundle() {
        return pageParams;
    }

    public PageContainer getHost() {
        return hostPage;
    }

    @Override
    public void active() {
        super.active();
        if (titleBar != null) {
            titleBar.refreshLogin();
        }
        onEnter(pageParams, bindData);
    }

    /** Called each time the page comes to the front, with its parameters. */
    public void onEnter(Bundle params, Object bindData) {
        if (params != null) {
            pageParams = params;
        }
    }

    public void reload() {
        NovelWebView view = currentWebView();
        if (view != null) {
            view.reload();
        }
    }

    @Override
    public boolean canGoBack() {
        NovelWebView view = currentWebView();
        return view != null && view.canGoBack();
    }

    @Override
    public void goBack() {
        currentWebView().goBack();
    }

    @Override
    public String getPageUrl() {
        NovelWebView view = currentWebView();
        return view != null ? view.getUrl() : super.getPageUrl();
    }

    /** Web addresses load in this page; plug-in addresses go to the container. */
    @Override
    public void loadUrl(String url) {
        NovelWebView view = currentWebView();
        if (view != null && url != null && !url.startsWith("qb://")) {
            view.loadUrl(url);
        } else {
            super.loadUrl(url);
        }
    }

    /** Shows title in the page's bar; false when it has none. */
    public boolean setBarTitle(String title) {
        if (titleBar != null) {
            titleBar.setTitle(title);
            return true;
        }
        if (topBar != null) {
            topBar.setTitle(title);
            return true;
        }
        return false;
    }

    @Override
    public boolean shouldOverrideUrl(String url) {
        if (!TextUtils.isEmpty(url) && url.startsWith("qb://ext/novel")) {
            super.loadUrl(url);
            return true;
        }
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public void destroy() {
        NovelWebView view = currentWebView();
        if (view != null) {
            view.destroy();
        }
        super.destroy();
    }

    private NovelWebView currentWebView() {
        return webView != null ? webView : contentView != null ? contentView.webView : null;
    }
}
