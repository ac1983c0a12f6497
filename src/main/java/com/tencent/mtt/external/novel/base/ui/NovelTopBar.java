package com.tencent.mtt.external.novel.base.ui;

import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.tencent.mtt.base.nativepage.PageDimens;
import com.tencent.mtt.base.nativepage.TitleBar;
import com.tencent.mtt.base.page.title.TitleBarParams;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.core.NovelPayContext;

/**
 * The top bar of a web content page: a title bar (button ids = the button types in the params)
 * that shows the loading of the web view bound to it.
 */
public class NovelTopBar extends LinearLayout {
    public final NovelWebTitleBar titleBar;

    public NovelTopBar(NovelPageBase page, TitleBarParams params, int style, NovelPayContext novelContext) {
        super(page.getContext());
        setOrientation(VERTICAL);
        TitleBar.Config config = new TitleBar.Config();
        config.leftButtonType = params.leftButtonType;
        config.rightButtonType = params.rightButtonType;
        config.title = params.title;
        config.backText = params.leftText;
        config.rightText = params.rightText;
        config.rightIconRes = params.rightButtonType != 0 && params.rightText == null ? R.drawable.novel_title_right_icon : 0;
        config.backgroundRes = R.drawable.novel_title_bar_bg;
        titleBar = new NovelWebTitleBar(page, config, style, novelContext);
        addView(titleBar, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, PageDimens.titleBarHeight));
        setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** The web view's loading line shows while the bar is shown. */
    public void bindWebView(NovelWebView webView) {
        if (webView != null) {
            titleBar.setProgressBar(webView.progressBar);
        }
    }

    public void setTitle(String title) {
        titleBar.setTitle(title);
    }
}
