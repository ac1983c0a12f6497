// Stand-in for the host browser's function-window manager: knows the live activities (top, current, main) and
// opens function windows: 129 is the plug-in's chapter-pay selector, 106 the sign-in window (a stand-in: 登录 signs in
// one local account, 关闭 leaves the user signed out).
package com.tencent.mtt.base.functionwindow;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.MainActivity;
import com.tencent.mtt.QbActivityBase;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

import java.util.ArrayList;

public class FunctionWindowManager implements Application.ActivityLifecycleCallbacks {
    private static FunctionWindowManager instance;
    /** Live activities, the most recently resumed last. */
    private final ArrayList<Activity> activities = new ArrayList<Activity>();
    private final SparseArray<WindowParams> windows = new SparseArray<WindowParams>();
    private Application watched;

    public static synchronized FunctionWindowManager getInstance() {
        if (instance == null) {
            instance = new FunctionWindowManager();
        }
        Context app = ContextHolder.getAppContext();
        if (app != null && app.getApplicationContext() instanceof Application) {
            instance.watch((Application) app.getApplicationContext());
        }
        return instance;
    }

    /** Starts following the activities of this application (a new application drops the old ones). */
    public synchronized void watch(Application app) {
        if (app == null || app == watched) {
            return;
        }
        if (watched != null) {
            watched.unregisterActivityLifecycleCallbacks(this);
        }
        activities.clear();
        windows.clear();
        watched = app;
        app.registerActivityLifecycleCallbacks(this);
    }

    public synchronized Activity getTopActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (!activities.get(i).isFinishing()) {
                return activities.get(i);
            }
        }
        return null;
    }

    public synchronized QbActivityBase getCurrentActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            if (a instanceof QbActivityBase && !a.isFinishing()) {
                return (QbActivityBase) a;
            }
        }
        return null;
    }

    public synchronized MainActivity getMainActivity() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i);
            if (a instanceof MainActivity && !a.isFinishing()) {
                return (MainActivity) a;
            }
        }
        return null;
    }

    /** The activity showing function window windowId, or null when that window is not open. */
    public synchronized Activity getWindowActivity(int windowId) {
        WindowParams w = windows.get(windowId);
        return w != null && !w.activity.isFinishing() ? w.activity : null;
    }

    public Activity findActivity(int windowId) {
        return getWindowActivity(windowId);
    }

    public Activity getActivity(int windowId) {
        return getWindowActivity(windowId);
    }

    public void startFunctionWindow(int windowId, Bundle data) {
        openWindow(windowId, data, true, false);
    }

    public void startWindow(int windowId, Bundle data) {
        openWindow(windowId, data, true, false);
    }

    public void openWindow(int windowId, Bundle data, boolean anim, boolean forceActivity) {
        Activity activity = getTopActivity();
        if (activity == null) {
            return;
        }
        WindowParams window = new WindowParams(activity, windowId, data);
        FunctionWindowPage page;
        if (windowId == 129) {
            page = NovelInterfaceImpl.getInstance().createNovelPayChapterSelector(activity, window);
        } else if (windowId == 106) {
            page = new LoginPage(window);
        } else {
            return;
        }
        WindowParams old;
        synchronized (this) {
            old = windows.get(windowId);
            windows.put(windowId, window);
        }
        if (old != null) {
            old.close();
        }
        window.show(page);
    }

    synchronized void onWindowClosed(WindowParams window) {
        if (windows.get(window.windowId) == window) {
            windows.remove(window.windowId);
        }
    }

    /**
     * Sign-in stand-in, no real authentication: 登录 signs in one local QQ account (its number taken from the device's
     * GUID, a new session each time) through AccountManager.login; 关闭 leaves the user signed out.
     */
    static class LoginPage implements FunctionWindowPage, View.OnClickListener {
        final WindowParams window;

        LoginPage(WindowParams window) {
            this.window = window;
            Context c = window.activity;
            LinearLayout root = new LinearLayout(c);
            root.setOrientation(LinearLayout.VERTICAL);
            root.setGravity(Gravity.CENTER);
            TextView text = new TextView(c);
            text.setText("\u672c\u673a\u8d26\u53f7\u767b\u5f55");  // sign in with this device's account
            root.addView(text);
            String[] buttons = {"\u767b\u5f55", "\u5173\u95ed"};  // sign in, close
            for (int i = 0; i < buttons.length; i++) {
                TextView button = new TextView(c);
                button.setText(buttons[i]);
                button.setId(1 - i);
                button.setPadding(40, 40, 40, 40);
                button.setOnClickListener(this);
                root.addView(button);
            }
            window.setContentView(root);
        }

        @Override
        public void onClick(View v) {
            if (v.getId() == 1) {
                String guid = com.tencent.mtt.base.wup.GuidManager.getInstance().getGuid();
                String session = java.util.UUID.randomUUID().toString().replace("-", "");
                com.tencent.mtt.base.account.AccountManager.getInstance().login(new com.tencent.mtt.base.account.AccountInfo(
                        com.tencent.mtt.base.account.AccountInfo.TYPE_QQ, String.valueOf(Long.parseLong(guid.substring(0, 8), 16)),
                        session.substring(0, 16), session.substring(16)));
            }
            window.close();
        }

        public void startBusiness() {
        }

        public void onStart(boolean isAnimation) {
        }

        public void onStop(boolean isAnimation) {
        }

        public boolean onBackPressed(int from) {
            return false;
        }

        /** Closed without signing in: the sign-in is reported as cancelled. */
        public void onDestroy() {
            if (!com.tencent.mtt.base.account.AccountManager.getInstance().isLoggedIn()) {
                com.tencent.mtt.base.account.AccountManager.getInstance().notifyLoginFailed(-1, "cancelled");
            }
        }
    }

    @Override
    public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityResumed(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    @Override
    public synchronized void onActivityDestroyed(Activity activity) {
        activities.remove(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
