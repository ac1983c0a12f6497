package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tencent.mtt.base.nativepage.PageWindow;
import com.tencent.mtt.base.page.PageGroup;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;

/** A native settings-style page in a page window: sections of rows under a title bar. */
public abstract class NovelBasePage extends NovelPageBase {
    /** The group the page was opened in. */
    protected final PageGroup parentGroup;
    private int state = 0;

    public NovelBasePage(Context context, FrameLayout.LayoutParams lp, PageWindow window) {
        super(context, lp, window);
        parentGroup = window instanceof PageGroup ? (PageGroup) window : null;
    }

    @Override
    public PageGroup getPageGroup() {
        return parentGroup != null ? parentGroup : super.getPageGroup();
    }

    /** A vertical section of rows, set off from what is above it by gapUnits * 8dp. */
    protected QBLinearLayout createSectionLayout(int gapUnits) {
        QBLinearLayout section = new QBLinearLayout(getContext());
        section.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = gapUnits * ResourceUtils.getDimensionPixelSize(R.dimen.novel_dialog_margin);
        section.setLayoutParams(lp);
        return section;
    }

    @Override
    public void active() {
        super.active();
        setState(1);
    }

    @Override
    public void deactive() {
        super.deactive();
        setState(0);
    }

    private void setState(int newState) {
        int previous = state;
        state = newState;
        if (previous != newState) {
            onStateChanged(previous);
        }
    }

    /** Called when the page is shown (state 1) or hidden (state 0), with the state it had. */
    public abstract void onStateChanged(int previousState);
}
