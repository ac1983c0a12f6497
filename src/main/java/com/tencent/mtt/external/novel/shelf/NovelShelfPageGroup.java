package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tencent.mtt.base.nativepage.NativeContainer;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.base.ui.NovelPageBase;
import com.tencent.mtt.external.novel.base.ui.NovelPageGroup;

/**
 * The shelf as the group its pages are opened from: pages of a type and pages without one (the
 * book-list share page) go onto the container's stack above the shelf; back steps the container back.
 */
public abstract class NovelShelfPageGroup extends NovelPageGroup {
    public NovelShelfPageGroup(Context context, FrameLayout.LayoutParams lp, Object host) {
        super(context, lp, host);
    }

    @Override
    public void openPage(int pageType, Bundle params, boolean anim, Object bindData) {
        if (hostPage instanceof NativeContainer) {
            ((NativeContainer) hostPage).openNativePage(pageType, params, anim, bindData);
        }
    }

    /** Shows a page that has no page type above the shelf. */
    public void openPage(NovelPageBase page, boolean anim) {
        if (hostPage instanceof NovelContainerBase) {
            NovelContainerBase container = (NovelContainerBase) hostPage;
            container.addPage(page);
            container.forward(anim);
        }
    }

    @Override
    public void back(boolean byUser) {
        if (hostPage != null) {
            hostPage.back(byUser);
        }
    }
}
