package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.mtt.base.nativepage.NativeContainer;
import com.tencent.mtt.base.nativepage.NativePage;
import com.tencent.mtt.base.page.PageContainer;
import com.tencent.mtt.base.page.PageManager;
import com.tencent.mtt.browser.window.BrowserPage;

/** One page of the plug-in, as the host and the JS bridge see it: a view in a native container. */
public abstract class NovelPage extends FrameLayout implements NativePage, PageManager, View.OnClickListener {
    /** The container this page lives in (null for the container itself). */
    public PageContainer hostPage;
    /** The parameters the page was opened or last updated with. */
    protected Bundle pageParams;

    public NovelPage(Context context) {
        super(context);
    }

    public NativeContainer getNativeContainer() {
        return hostPage instanceof NativeContainer ? (NativeContainer) hostPage : null;
    }

    /** Opens a URL from this page: the container routes it. */
    public void loadUrl(String url) {
        NativeContainer container = getNativeContainer();
        if (container != null) {
            container.loadUrl(url);
        }
    }

    /** The address this page shows; for a native page the container's current URL. */
    public String getPageUrl() {
        return hostPage instanceof BrowserPage ? ((BrowserPage) hostPage).getUrl() : null;
    }

    public Bundle getExtraData() {
        return pageParams;
    }

    @Override
    public boolean canGoBack() {
        return false;
    }

    /** Steps back inside the page (called when canGoBack). */
    public void goBack() {
    }

    @Override
    public boolean canGoForward() {
        return false;
    }

    @Override
    public void onClick(View v) {
    }
}
