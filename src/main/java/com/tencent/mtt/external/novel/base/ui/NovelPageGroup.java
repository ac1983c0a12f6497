package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tencent.mtt.base.page.PageGroup;

/** A page that holds further pages and opens them by type. */
public abstract class NovelPageGroup extends NovelPageBase implements PageGroup {
    protected NovelPageGroup(Context context) {
        super(context);
    }

    public NovelPageGroup(Context context, FrameLayout.LayoutParams lp, Object host) {
        super(context, lp, host);
    }

    public abstract void openPage(int pageType, Bundle params, boolean anim, Object bindData);

    /** Ready once the group holds a page. */
    public boolean isReady() {
        return getChildCount() > 0;
    }
}
