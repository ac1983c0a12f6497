package com.tencent.mtt.external.novel.base.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.tencent.mtt.base.dialog.DialogHost;
import com.tencent.mtt.base.nativepage.NativeContainer;
import com.tencent.mtt.base.nativepage.NativePage;
import com.tencent.mtt.base.nativepage.PageWindow;
import com.tencent.mtt.base.page.PageContainer;
import com.tencent.mtt.base.window.WindowHost;
import com.tencent.mtt.browser.history.HistoryManager;
import com.tencent.mtt.browser.window.BrowserPage;
import com.tencent.mtt.browser.window.BrowserWindow;
import com.tencent.mtt.browser.window.BrowserWindowManager;
import com.tencent.mtt.external.novel.base.view.PromptContainer;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.shelf.ContentPageBase;

import java.util.ArrayList;
import java.util.List;

/**
 * The page stack of the plug-in: pageList holds the open pages, currentIndex the one shown (-1
 * when empty). Pages above the current one stay until a new page is added over the current one.
 * Prompt views are shown over the pages. It is every host container type the pages are given.
 */
public abstract class NovelContainerBase extends NovelPageGroup implements NativeContainer, PageContainer, PageWindow,
        WindowHost, DialogHost, BrowserPage, NovelHostContainer, NovelWindow, PromptContainer, DialogCallback {
    /** History type of plug-in pages (the reader records its books under the same type). */
    public static final int HISTORY_TYPE_PAGE = 11028;
    private static int sContainerCount = 0;

    /** 1: the plug-in's own activity; 2: inside the host's window. */
    public final int jumpCode;
    /** The window the container is shown in, when known. */
    public Window window;
    public final List<NovelPageBase> pageList = new ArrayList<NovelPageBase>();
    public int currentIndex = -1;
    public String currentUrl = "";
    private final boolean initialized;
    private final List<View> prompts = new ArrayList<View>();

    /** Message 2: add (String) obj to history. Message 3: Object[]{Bundle, Boolean anim}: open the reader (type 21). */
    public final Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2:
                    addHistory((String) msg.obj);
                    break;
                case 3: {
                    Object[] args = (Object[]) msg.obj;
                    openNativePage(21, (Bundle) args[0], (Boolean) args[1], null);
                    break;
                }
                default:
                    break;
            }
        }
    };

    public NovelContainerBase(Context context, int jumpCode) {
        super(context);
        this.jumpCode = jumpCode;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setFocusableInTouchMode(true);
        synchronized (NovelContainerBase.class) {
            initialized = sContainerCount++ > 0;
        }
    }

    /** False only for the first container made in this process (it loads the shelf books). */
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public abstract void openNativePage(int pageType, Bundle params, boolean anim, Object bindData);

    @Override
    public abstract void loadUrl(String url);

    // ---- opening pages ----

    @Override
    public void openPage(int pageType, Bundle params, boolean anim) {
        openNativePage(pageType, params, anim, null);
    }

    @Override
    public void openPage(int pageType, Bundle params, boolean anim, Object bindData) {
        openNativePage(pageType, params, anim, bindData);
    }

    @Override
    public void openPageWithBook(int pageType, Bundle params, boolean anim, NovelInfo book) {
        openNativePage(pageType, params, anim, book);
    }

    @Override
    public void navigate(int pageType, Bundle params, boolean anim) {
        openNativePage(pageType, params, anim, null);
    }

    @Override
    public boolean hasContentPage() {
        return findPage(21) != null;
    }

    // ---- the stack ----

    public NovelPageBase findPage(int pageType) {
        int i = indexOfPage(pageType);
        return i < 0 ? null : pageList.get(i);
    }

    public int indexOfPage(int pageType) {
        for (int i = 0; i < pageList.size(); i++) {
            if (pageList.get(i).pageType == pageType) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public NovelPageBase getCurrentPage() {
        return currentIndex >= 0 && currentIndex < pageList.size() ? pageList.get(currentIndex) : null;
    }

    public NovelPageBase getNextPage() {
        int next = currentIndex + 1;
        return next >= 0 && next < pageList.size() ? pageList.get(next) : null;
    }

    /** Puts page right above the current one; pages that were above it are closed. */
    public void addPage(NovelPageBase page) {
        if (page == null) {
            return;
        }
        while (pageList.size() > currentIndex + 1) {
            removePageAt(pageList.size() - 1);
        }
        pageList.add(page);
        attachPage(page);
    }

    /** Puts page at index; the current page keeps being current (its index moves up when below). */
    public void insertPageAt(NovelPageBase page, int index) {
        if (page == null) {
            return;
        }
        index = Math.max(0, Math.min(index, pageList.size()));
        pageList.add(index, page);
        if (index <= currentIndex) {
            currentIndex++;
        }
        attachPage(page);
    }

    @Override
    public void gotoPage(NativePage page) {
        int index = pageList.indexOf(page);
        if (index >= 0) {
            showPageAt(index);
        }
    }

    public void forward() {
        forward(true);
    }

    public void forward(boolean anim) {
        if (currentIndex + 1 < pageList.size()) {
            showPageAt(currentIndex + 1);
        }
    }

    /** One page back (the user's back first cancels a prompt); from the bottom page the activity is left. */
    @Override
    public void back(boolean byUser) {
        if (byUser && !prompts.isEmpty()) {
            View top = prompts.get(prompts.size() - 1);
            if (top instanceof NovelWaitingView && ((NovelWaitingView) top).cancelable) {
                ((NovelWaitingView) top).cancel();
                dismissView(top);
            }
        } else if (currentIndex > 0) {
            showPageAt(currentIndex - 1);
        } else if (getContext() instanceof Activity) {
            ((Activity) getContext()).finish();
        }
    }

    /** While shown, the container is the page of the browser's current window (the browser steps back in it). */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        BrowserWindow w = BrowserWindowManager.getInstance().getCurrentWindow();
        if (w != null) {
            w.setCurrentPage(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        BrowserWindow w = BrowserWindowManager.getInstance().getCurrentWindow();
        if (w != null && w.getCurrentPage() == this) {
            w.setCurrentPage(null);
        }
        super.onDetachedFromWindow();
    }

    /** Page switches are immediate. */
    @Override
    public boolean isInAnimation() {
        return false;
    }

    /** True while a prompt shows or a page lies below the current one. */
    @Override
    public boolean canGoBack() {
        return !prompts.isEmpty() || currentIndex > 0;
    }

    /** Back key: back(true) when there is somewhere to go back to; false when nothing was done. */
    public boolean onBackPressed() {
        NovelPageBase page = getCurrentPage();
        if (prompts.isEmpty() && page != null && page.canGoBack()) {
            if (page instanceof ContentPageBase) {
                ((ContentPageBase) page).back(true); // the reader first undoes its own state (menu, loading, PDF)
            } else {
                page.goBack(); // e.g. web history, the import page's parent folder
            }
            return true;
        }
        if (canGoBack()) {
            back(true);
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP
                && onBackPressed()) {
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    private void attachPage(NovelPageBase page) {
        if (page.hostPage == null) {
            page.hostPage = this;
        }
        page.setVisibility(View.GONE);
        if (page.getParent() == null) {
            addView(page, getChildCount() - prompts.size());
        }
    }

    private void removePageAt(int index) {
        NovelPageBase page = pageList.remove(index);
        if (page.isActive()) {
            page.deactive();
        }
        removeView(page);
        page.destroy();
    }

    private void showPageAt(int index) {
        NovelPageBase old = getCurrentPage();
        currentIndex = index;
        NovelPageBase page = getCurrentPage();
        if (old == page) {
            return;
        }
        if (old != null) {
            old.deactive();
            old.setVisibility(View.GONE);
        }
        if (page != null) {
            if (getParent() == null && getContext() instanceof Activity) {
                ((Activity) getContext()).setContentView(this); // made for the host's window (no activity of its own): shown there
            }
            page.setVisibility(View.VISIBLE);
            page.active();
        }
    }

    // ---- URL, history and host queries ----

    @Override
    public String getUrl() {
        return currentUrl;
    }

    /** An original address handed in a novel URL ("url=") is taken only when it is a web or plug-in address. */
    protected boolean isOriginalUrlAllowed(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        String u = url.trim().toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://") || u.startsWith("qb://ext/novel");
    }

    void addHistory(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        NovelPageBase page = getCurrentPage();
        String title = page != null ? page.getTitle() : null;
        HistoryManager.getInstance().addRecord(TextUtils.isEmpty(title) ? url : title, url, HISTORY_TYPE_PAGE);
    }

    @Override
    public boolean isStatusBarShown() {
        return jumpCode != 2;
    }

    /** True when the page in front was opened from another plug-in page. */
    public boolean isInternalPage() {
        return currentIndex > 0;
    }

    /** Sets the title bar text of the (web) page in front; false when it has no such bar. */
    public boolean setBarTitle(int position, String title, String callback, boolean anim) {
        NovelPageBase page = getCurrentPage();
        return page instanceof NovelPageContainer && ((NovelPageContainer) page).setBarTitle(title);
    }

    // ---- prompts over the pages ----

    @Override
    public void showView(View v, boolean cancelable) {
        if (v == null) {
            return;
        }
        if (v.getParent() instanceof ViewGroup) {
            ((ViewGroup) v.getParent()).removeView(v);
        }
        if (v instanceof NovelWaitingView && !cancelable) {
            ((NovelWaitingView) v).cancelable = false;
        }
        prompts.add(v);
        addView(v, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        requestFocus();
    }

    @Override
    public void dismissView(View v) {
        prompts.remove(v);
        if (v != null && v.getParent() == this) {
            removeView(v);
        }
    }

    @Override
    public void showDialogView(View view, boolean cancelable) {
        showView(view, cancelable);
    }

    @Override
    public void hideDialogView(View view) {
        dismissView(view);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        prompts.remove(child);
    }
}
