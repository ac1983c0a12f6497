package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.tencent.mtt.base.nativepage.PageDimens;
import com.tencent.mtt.base.nativepage.TitleBar;
import com.tencent.mtt.base.page.PageContainer;
import com.tencent.mtt.base.page.PageGroup;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.context.NovelContext;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

/**
 * A page of the novel container. The container creates it, stamps pageType, shows it with
 * active() and hides it with deactive(); a reused page gets updateParams().
 */
public class NovelPageBase extends NovelPage {
    public int pageType = 0;
    protected Object bindData;
    /** The page whose data this page was bound to (see bindPage). */
    protected NovelPageBase sourcePage;
    private boolean pageActive = false;
    private View emptyStateView;

    protected NovelPageBase(Context context) {
        super(context);
    }

    /** host: the container the page lives in (a PageContainer; other host types are the same object). */
    public NovelPageBase(Context context, FrameLayout.LayoutParams lp, Object host) {
        super(context);
        if (lp != null) {
            setLayoutParams(lp);
        }
        hostPage = host instanceof PageContainer ? (PageContainer) host : null;
    }

    public PageContainer getPage() {
        return hostPage;
    }

    public PageGroup getPageGroup() {
        return hostPage instanceof PageGroup ? (PageGroup) hostPage : null;
    }

    public NovelContext getNovelContext() {
        return NovelInterfaceImpl.getInstance().sContext;
    }

    /** A reused page is handed the new parameters and reloads with them. */
    public void updateParams(Bundle params, Object bindData) {
        onLoadFinished(params, bindData);
    }

    public void onLoadFinished(Bundle params, Object bindData) {
        if (params != null) {
            pageParams = params;
        }
        this.bindData = bindData;
    }

    public void bindPage(NovelPageBase page) {
        sourcePage = page;
    }

    /** Opens another page in this page's container. */
    public void navigate(int pageType, Bundle params, boolean anim) {
        if (hostPage instanceof NovelHostContainer) {
            ((NovelHostContainer) hostPage).openPage(pageType, params, anim);
        }
    }

    public boolean hasContentPage() {
        return hostPage instanceof NovelContainerBase && ((NovelContainerBase) hostPage).findPage(21) != null;
    }

    public void active() {
        pageActive = true;
        switchSkin();
    }

    public void deactive() {
        pageActive = false;
    }

    public boolean isActive() {
        return pageActive;
    }

    /** Whether the page supports a host feature (menu, share, ...); none by default. */
    public boolean can(int feature) {
        return false;
    }

    public void switchSkin() {
        Drawable d = getBackgroundDrawable();
        if (d != null) {
            setBackground(d);
        } else {
            setBackgroundColor(getBackgroundColor());
        }
    }

    public int getBackgroundColor() {
        return ResourceUtils.getColor(R.color.novel_page_bg);
    }

    public Drawable getBackgroundDrawable() {
        return null;
    }

    /** Fills the page with a vertical layout topped by a title bar (back button, getTitle()); returns the layout. */
    protected LinearLayout addTitledRoot(Context context) {
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        addView(root, new FrameLayout.LayoutParams(-1, -1));
        TitleBar.Config config = new TitleBar.Config();
        config.leftButtonType = 1;
        config.backText = ResourceUtils.getString(R.string.novel_title_back);
        config.title = getTitle();
        root.addView(new NovelTitleBar(this, config, 1, getNovelContext()), new LinearLayout.LayoutParams(-1, PageDimens.titleBarHeight));
        return root;
    }

    /** A titled root over a list and the text shown while the list is empty; returns that text. */
    protected TextView addTitledList(Context context, ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        FrameLayout content = new FrameLayout(context);
        addTitledRoot(context).addView(content, new LinearLayout.LayoutParams(-1, 0, 1f));
        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(listener);
        content.addView(listView, new FrameLayout.LayoutParams(-1, -1));
        TextView empty = new TextView(context);
        empty.setGravity(Gravity.CENTER);
        content.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        listView.setEmptyView(empty);
        return empty;
    }

    public String getPageName() {
        return getClass().getSimpleName();
    }

    public String getTitle() {
        return "";
    }

    public boolean isSwipeEnabled() {
        return false;
    }

    public boolean pageUp(boolean top) {
        return false;
    }

    public boolean pageDown(boolean bottom) {
        return false;
    }

    public void destroy() {
        hideEmptyState(null);
    }

    /**
     * Shows an error state in parent: icon, message, second line, retry (id 301) and back (id 302)
     * buttons reporting to listener.
     */
    public void showEmptyState(boolean showBack, View.OnClickListener listener, int style, ViewGroup parent, String message,
                               String subMessage, int iconRes, boolean showRetry) {
        hideEmptyState(null);
        if (parent == null) {
            return;
        }
        emptyStateView = new NovelErrorView(getContext(), showBack, listener, message, subMessage, iconRes, showRetry);
        emptyStateView.setBackgroundColor(getBackgroundColor());
        parent.addView(emptyStateView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Removes the error state shown by showEmptyState (parent: where it was shown, or null). */
    public void hideEmptyState(ViewGroup parent) {
        if (emptyStateView != null && emptyStateView.getParent() instanceof ViewGroup) {
            ((ViewGroup) emptyStateView.getParent()).removeView(emptyStateView);
        }
        emptyStateView = null;
    }
}
