// Stand-in for the host browser's engine: current page, back, URL loading, share and the system (status) bar.
package com.tencent.mtt.browser.engine;

import android.app.Activity;
import android.view.WindowManager;

import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.browser.share.ShareBundle;
import com.tencent.mtt.browser.window.BrowserPage;
import com.tencent.mtt.browser.window.BrowserWindowManager;
import com.tencent.mtt.browser.window.UrlParams;


public class BrowserEngine {
    private static final BrowserEngine instance = new BrowserEngine();
    final SystemBarController systemBar = new SystemBarController();

    public static BrowserEngine getInstance() {
        return instance;
    }

    public BrowserPage getCurrentPage() {
        return BrowserWindowManager.getInstance().getCurrentPage();
    }

    public void goBack() {
        BrowserWindowManager.getInstance().getCurrentWindow().back(true);
    }

    public void loadUrl(String url, byte fromWhere, int openType) {
        new UrlParams(url).setFromWhere(fromWhere).setOpenType(openType).open();
    }

    /** The host's share sheet is not rebuilt: a share request ends here. */
    public void share(ShareBundle bundle) {
    }

    /** The host keeps no skin listeners for the plug-in here, so there is nothing to remove. */
    public void removeSkinListener(Object listener) {
    }

    public SystemBarController getSystemBarController() {
        return systemBar;
    }

    /** The status bar of the top activity: hidden means the activity window goes full screen. */
    public static class SystemBarController {
        boolean showing = true;

        public boolean isShowing() {
            return showing;
        }

        public void setShowing(boolean show, boolean anim, boolean force, boolean keepLayout) {
            showing = show;
            Activity activity = FunctionWindowManager.getInstance().getTopActivity();
            if (activity != null) {
                if (show) {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        }
    }
}
