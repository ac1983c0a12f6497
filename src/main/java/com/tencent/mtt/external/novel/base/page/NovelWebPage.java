package com.tencent.mtt.external.novel.base.page;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.mtt.base.nativepage.PageDimens;
import com.tencent.mtt.base.nativepage.TitleBar;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.ui.NovelPageContainer;
import com.tencent.mtt.external.novel.base.ui.NovelWebTitleBar;
import com.tencent.mtt.external.novel.base.ui.NovelWebView;
import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;

/**
 * A plug-in page that shows one web address under a title bar whose back button (id 1) steps
 * back in the web view's history, then out of the page. Subclasses say which address and title
 * their bundle gives (buildUrl / buildTitle).
 */
public abstract class NovelWebPage extends NovelPageContainer {
    protected String url;

    public NovelWebPage(Context context, FrameLayout.LayoutParams lp, Object host, Bundle params) {
        super(context, lp != null ? lp : new FrameLayout.LayoutParams(-1, -1), host, params);
        Bundle data = params != null ? params : new Bundle();
        url = buildUrl(data);
        contentLayout = new QBLinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        TitleBar.Config config = new TitleBar.Config();
        config.leftButtonType = 1;
        config.backgroundRes = R.drawable.novel_title_bar_bg;
        config.backText = ResourceUtils.getString(R.string.novel_title_back);
        config.title = buildTitle(data);
        titleBar = new NovelWebTitleBar(this, config, 1, getNovelContext());
        contentLayout.addView(titleBar, new LinearLayout.LayoutParams(-1, PageDimens.titleBarHeight));
        webView = new NovelWebView(context, url, this, getNovelContext());
        contentLayout.addView(webView, new LinearLayout.LayoutParams(-1, 0, 1f));
        titleBar.setProgressBar(webView.progressBar);
        addView(contentLayout, new FrameLayout.LayoutParams(-1, -1));
        webView.setAutoLoad(true);
    }

    /** The address the bundle asks for. */
    protected abstract String buildUrl(Bundle params);

    /** The first address the bundle holds under keys, else fallback, else the store's detail address of book_id. */
    protected String bundleUrl(Bundle params, String fallback, String... keys) {
        for (String key : keys) {
            if (!TextUtils.isEmpty(params.getString(key))) {
                return params.getString(key);
            }
        }
        return !TextUtils.isEmpty(fallback) ? fallback : getNovelContext().urlProvider.getUrl(6) + params.getString("book_id", "");
    }

    /** The title the bundle gives, else the page's default. */
    protected String buildTitle(Bundle params) {
        String title = params.getString("book_quan_post_bar_title");
        return TextUtils.isEmpty(title) ? getTitle() : title;
    }

    /** Shows another address in the page. */
    public void openUrl(String newUrl) {
        if (!TextUtils.isEmpty(newUrl)) {
            url = newUrl;
            webView.loadUrl(newUrl);
        }
    }

    /** A reused page shows the address of its new bundle. */
    @Override
    public void updateParams(Bundle params, Object bindData) {
        super.updateParams(params, bindData);
        if (params != null) {
            titleBar.setTitle(buildTitle(params));
            String newUrl = buildUrl(params);
            if (!TextUtils.equals(newUrl, url)) {
                webView.clear();
                openUrl(newUrl);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == 1) {
            if (webView.canGoBack()) {
                webView.goBack();
            } else if (getHost() != null) {
                getHost().back(true);
            }
        }
    }
}
