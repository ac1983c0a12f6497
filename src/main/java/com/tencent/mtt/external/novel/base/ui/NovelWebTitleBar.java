package com.tencent.mtt.external.novel.base.ui;

import android.view.Gravity;
import android.widget.LinearLayout;

import com.tencent.mtt.base.account.AccountManager;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.core.NovelPayContext;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;

/**
 * The title bar of a web page; it decides whether its web view's loading line shows. Style 2 (the
 * person center's) also holds the login prompt (id 105), shown while no user is signed in.
 */
public class NovelWebTitleBar extends NovelTitleBar {
    /** Whether the loading line of the bound web view shows while loading. */
    public boolean progressEnabled = true;
    private QBTextView loginPrompt;

    public NovelWebTitleBar(NovelPageBase page, Config config, int style, NovelPayContext novelContext) {
        super(page, config, style, novelContext);
        if (style == 2) {
            loginPrompt = new QBTextView(page.getContext());
            loginPrompt.setId(105);
            loginPrompt.setText(ResourceUtils.getString(R.string.novel_login_prompt));
            loginPrompt.setGravity(Gravity.CENTER);
            loginPrompt.setTextColor(ResourceUtils.getColor(R.color.novel_title_text_normal));
            loginPrompt.setOnClickListener(page);
            addView(loginPrompt, getChildCount() - 1, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            refreshLogin();
        }
    }

    /** Shows the login prompt while no user is signed in (the page calls it each time it is shown). */
    public void refreshLogin() {
        if (loginPrompt != null) {
            loginPrompt.setVisibility(AccountManager.getInstance().isLoggedIn() ? GONE : VISIBLE);
        }
    }

    public void setProgressBar(NovelWebView.ProgressLine line) {
        if (line != null) {
            line.owner = this;
        }
    }
}
