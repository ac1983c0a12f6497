/*
 * Shows a web page inside the novel page container, using a URL and a title passed in the creation
 * Bundle. The constructor records the current account id and reads the URL, then builds a title
 * bar above a full-size NovelWebView. onLoadFinished clears the web view and loads that URL again.
 * Each time the page becomes active, refreshAccount compares the signed-in user id with the
 * recorded one and reloads the web view when it has changed. Clicks are dispatched by view id in
 * onClick.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.common.utils.StringUtils;
import com.tencent.mtt.base.account.AccountInfo;
import com.tencent.mtt.base.account.AccountManager;
import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.base.nativepage.PageDimens;
import com.tencent.mtt.base.nativepage.PageWindow;
import com.tencent.mtt.base.nativepage.TitleBar;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.base.stat.StatManager;
import com.tencent.mtt.browser.engine.BrowserEngine;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.ui.NovelPageContainer;
import com.tencent.mtt.external.novel.base.ui.NovelPageGroup;
import com.tencent.mtt.external.novel.base.ui.NovelWebTitleBar;
import com.tencent.mtt.external.novel.base.ui.NovelWebView;
import com.tencent.mtt.uifw2.base.ui.widget.QBFrameLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;

public class NovelPersonCenterPage extends NovelPageContainer
{
    /**
     * Keeps its initial value unless the Bundle carries book_quan_post_info_url.
     */
    private String postInfoUrl = "";
    /**
     * User id from the last check; refreshAccount compares the current id against it.
     */
    String accountId = "";

    public NovelPersonCenterPage(Context context, FrameLayout.LayoutParams lp, PageWindow baseWindow, Bundle arg)
    {
        super(context, lp, baseWindow , null);
        accountId = AccountManager.getInstance().getCurrentUserId();
        readPostInfoUrl(arg);
        // readPostInfoUrl must run first, because buildContent passes postInfoUrl to the
        // NovelWebView it creates.
        buildContent(arg);
    }

    public void readPostInfoUrl(Bundle arg)
    {
        if(arg.containsKey("book_quan_post_info_url"))
        {
            postInfoUrl = arg.getString("book_quan_post_info_url");
        }
    }

    @Override
    public void onLoadFinished(Bundle bundle, Object res){
        super.onLoadFinished(bundle, res);
        // The web view is cleared before loading so that earlier content is dropped; postInfoUrl
        // is the same URL that was given at construction.
        if(webView != null){
            webView.clear();
            webView.loadUrl(postInfoUrl);
        }
    }

    @Override
    public void active() {
        super.active();
        refreshAccount();
    }

    public void buildContent(Bundle arg)
    {
        contentLayout = new QBLinearLayout(getContext());
        contentLayout.setOrientation(QBLinearLayout.VERTICAL);

        TitleBar.Config titleCfg = new TitleBar.Config();
        titleCfg.leftButtonType = 1;
        titleCfg.rightButtonType = 2;
        titleCfg.backgroundRes = R.drawable.novel_title_bar_bg;
        // A title in the Bundle takes precedence; otherwise the default person-center title string
        // is used.
        if (arg.containsKey("book_quan_post_bar_title"))
            titleCfg.title = arg.getString("book_quan_post_bar_title");
        else
            titleCfg.title = ResourceUtils.getString(R.string.novel_person_center_title);
        titleCfg.rightIconRes = R.drawable.novel_title_right_icon;
        titleCfg.backText = ResourceUtils.getString(R.string.novel_title_back);

        titleBar = new NovelWebTitleBar(this, titleCfg, 2,  getNovelContext());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, PageDimens.titleBarHeight);
        contentLayout.addView(titleBar, lp);

        QBFrameLayout framelayout = new QBFrameLayout(getContext());

        webView = new NovelWebView(getContext(), this.postInfoUrl, this, getNovelContext());
        webView.setClient(this);
        webView.setAutoLoad(true);
        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        framelayout.addView(webView, frameLayoutParams);

        lp = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        contentLayout.addView(framelayout, lp);

        // The progress bar is wired only after the web view exists, since it comes from
        // webView.progressBar; progress display on the title bar is then switched off.
        titleBar.setProgressBar(webView.progressBar);
        titleBar.progressEnabled = false;
        addView(contentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    }

    /**
     * Returns true only for 4, 5, 7 and 8; every other value gives false.
     */
    public boolean can(int i)
    {
        boolean ret = true;

        if (i != 4)
        {
            if (i != 5)
            {
                if (i != 7)
                {
                    if (i != 8)
                    {
                        ret = false;
                    }
                }
            }
        }

        return ret;
    }

    public int getBackgroundColor()
    {
        return ResourceUtils.getColor(R.color.novel_page_bg);
    }

    public Drawable getBackgroundDrawable()
    {
        return null;
    }

    public String getPageName()
    {
        return "NovelPersonCenterPage";
    }

    public void onClick(View view)
    {
        switch(view.getId()){
            case 1:
                // Back always goes through BrowserEngine; the H21 action is reported only when the
                // web view has history to go back through.
                if(webView == null || !(webView.canGoBack())){
                    BrowserEngine.getInstance().goBack();
                } else if(webView.canGoBack()){
                    BrowserEngine.getInstance().goBack();
                    StatManager.getInstance().reportAction("H21");
                }
                break;
            case 2:
                StatManager.getInstance().reportAction("AKH46");
                ((NovelPageGroup) getPageGroup()).openPage(
                        37, null,
                        true, null);
                break;
            // Starts window 106 with a login-source argument only when no user is signed in; for a
            // signed-in user the click does nothing.
            case 105:
                AccountInfo account = AccountManager.getInstance().getCurrentUserInfo();
                if(account == null || !account.isLogined()){
                    Bundle arg = new Bundle();
                    arg.putInt(ResourceUtils.getString(R.string.novel_login_from_key),
                            ResourceUtils.getInteger(R.integer.novel_login_from_value));
                    FunctionWindowManager.getInstance().startWindow(106, arg);
                }
                break;
        }
    }


    void refreshAccount() {
        String currentAccountId = AccountManager.getInstance().getCurrentUserId();
        // Only a changed id triggers a reload, so reactivating the page under the same account
        // keeps its content.
        if (!StringUtils.isStringEqual(currentAccountId, this.accountId)) {
            this.accountId = currentAccountId;
            webView.reload();
        }
    }


    @Override
    public void reload() {
        // Reloads the web view when there is one, and falls back to the container's reload
        // otherwise.
        if (webView != null) {
            webView.reload();
        } else
            super.reload();
    }
}
