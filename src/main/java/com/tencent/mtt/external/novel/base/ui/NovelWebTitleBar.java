package com.tencent.mtt.external.novel.base.ui;

import com.tencent.mtt.external.novel.base.core.NovelPayContext;

/** The title bar of a web page; it decides whether its web view's loading line shows. */
public class NovelWebTitleBar extends NovelTitleBar {
    /** Whether the loading line of the bound web view shows while loading. */
    public boolean progressEnabled = true;

    public NovelWebTitleBar(NovelPageBase page, Config config, int style, NovelPayContext novelContext) {
        super(page, config, style, novelContext);
    }

    public void setProgressBar(NovelWebView.ProgressLine line) {
        if (line != null) {
            line.owner = this;
        }
    }
}
