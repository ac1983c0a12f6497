/*
 * Shows a web page listing shared books: a top bar above a pull-to-refresh web view, stacked
 * vertically below the status bar. The address is built from the configured share URL, a bids
 * parameter joined from the bundle's share_bids list, and a fixed channel parameter. It is rebuilt
 * at construction, on every enter before reloading, and on each getUrl call.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.common.utils.UrlUtils;
import com.tencent.mtt.base.page.PageGroup;
import com.tencent.mtt.base.page.title.TitleBarParams;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.MTT.NovelSysConfig;
import com.tencent.mtt.external.novel.base.ui.NovelPageContainer;
import com.tencent.mtt.external.novel.base.ui.NovelTopBar;
import com.tencent.mtt.external.novel.base.ui.NovelWebContentView;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;

import java.util.ArrayList;

public class NovelListSharePage extends NovelPageContainer {

    public NovelListSharePage(Context context, PageGroup parent, Bundle paramBundle, Object param) {
        super(context, new FrameLayout.LayoutParams(-1, -1), parent, paramBundle);
        this.rootLayout = new QBLinearLayout(getContext());
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // A top margin equal to the status bar height keeps the content below the status bar.
        lp.topMargin = NovelInterfaceImpl.getInstance().sContext.uiConfig.getStatusBarHeight();
        addView(this.rootLayout, lp);
        TitleBarParams titleInfo = new TitleBarParams();
        titleInfo.leftButtonType = 1;
        titleInfo.rightButtonType = 2;
        titleInfo.title = ResourceUtils.getString(R.string.novel_share_list_title);

        this.topBar = new NovelTopBar(this, titleInfo, 1, this.getNovelContext());
        this.rootLayout.addView(this.topBar);

        this.contentView = new NovelWebContentView(getContext(), buildShareUrl(), this
                , this.getNovelContext());
        this.contentView.setPageListener(this);
        this.contentView.setPullRefreshEnabled(true);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        this.contentView.setLayoutParams(p);

        this.rootLayout.addView(this.contentView);

        // The top bar is bound to the content view's web view only after both have been created.
        this.topBar.bindWebView(this.contentView.webView);
    }

    public boolean isRefreshable() {
        return true;
    }

    public void onInitData(Bundle bundle) {
    }

    @Override
    public void onEnter(Bundle bundle, Object ext) {
        super.onEnter(bundle, ext);
        if (this.contentView != null) {
            this.contentView.reset();
            // 重新获取分享列表
            this.contentView.loadUrl(buildShareUrl());
        }
    }

    /**
     * Only types 4, 5 and 8 are supported; any other type returns false.
     */
    public boolean can(int type) {
        switch (type) {
            case 4:
            case 5:
            case 8:
                return true;
        }
        return false;
    }


    public String getUrl() {
        return buildShareUrl();
    }


    public int getBackgroundColor() {
        return ResourceUtils.getColor(R.color.novel_share_page_bg);
    }

    public Drawable getBackgroundDrawable() {
        return null;
    }

    public String getPageName() {
        return "NovelListSharePage";
    }

    public void onClick(View v) {
        // A click on id 1 sends back to the host; clicks on other ids are ignored.
        switch (v.getId()) {
            case 1:
                this.getHost().back(false);
                break;
        }
    }

    /**
     * 拼接分享页地址，附带分享的书籍id
     *
     * @return
     */
    String buildShareUrl() {
        NovelSysConfig config = NovelInterfaceImpl.getInstance().sContext.getSysConfig();
        String url = "";
        if (config != null) {
            url = config.shareUrl;
        }
        // A missing config or an empty shareUrl falls back to a built-in default address.
        if (TextUtils.isEmpty(url)) {
            url = "http://novel.example/";
        }
        Bundle bundle = getPageBundle();
        ArrayList<String> bids = null;
        if (bundle != null) {
            bids = bundle.getStringArrayList("share_bids");
        }
        // Ids are joined with '-', so [a, b, c] gives bids=a-b-c, and a missing bundle or list
        // gives a bare bids=.
        StringBuilder vars = new StringBuilder("bids").append("=");
        if (bids != null) {
            for (int i = 0; i < bids.size(); i++) {
                if (i != 0) vars.append("-");
                vars.append(bids.get(i));
            }
        }
        // Both parameters are appended with UrlUtils.addParamsToUrl, the channel parameter after
        // bids.
        url = UrlUtils.addParamsToUrl(url, vars.toString());
        url = UrlUtils.addParamsToUrl(url, "ch=001319");
        return url;
    }
}
