// Stand-in for the host browser's browser window: holds the page it shows (set by the host activity).
package com.tencent.mtt.browser.window;

import android.content.Context;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.base.page.PageContainer;

public class BrowserWindow extends QbWindow {
    BrowserPage currentPage;

    public BrowserWindow(int windowId) {
        super(windowId);
    }

    public BrowserPage getCurrentPage() {
        return currentPage;
    }

    public void setCurrentPage(BrowserPage page) {
        currentPage = page;
    }

    /** The activity showing the window, or the application when none is up. */
    public Context getContext() {
        Context c = FunctionWindowManager.getInstance().getMainActivity();
        if (c == null) {
            c = FunctionWindowManager.getInstance().getTopActivity();
        }
        return c != null ? c : ContextHolder.getAppContext();
    }

    /** Steps back in the page the window shows. */
    public void back(boolean byUser) {
        if (currentPage instanceof PageContainer) {
            ((PageContainer) currentPage).back(byUser);
        }
    }
}
