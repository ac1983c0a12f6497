// Stand-in for the host browser's "open this URL" request: qb:// URLs go to the host MainActivity, others to
// whatever app views them.
package com.tencent.mtt.browser.window;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.app.Activity;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.MainActivity;
import com.tencent.mtt.base.functionwindow.FunctionWindowManager;

public class UrlParams {
    public final String url;
    public int fromWhere;

    public UrlParams(String url) {
        this.url = url;
    }

    public UrlParams setOpenType(int openType) {
        return this;
    }

    public UrlParams setWindowType(int windowType) {
        return this;
    }

    public UrlParams setFromWhere(int fromWhere) {
        this.fromWhere = fromWhere;
        return this;
    }

    public void open() {
        if (url == null || url.length() == 0) {
            return;
        }
        Context context = FunctionWindowManager.getInstance().getTopActivity();
        if (context == null) {
            context = ContextHolder.getAppContext();
        }
        if (context == null) {
            return;
        }
        Intent intent;
        if (url.startsWith("qb://")) {
            intent = new Intent("com.tencent.QQBrowser.action.VIEW_IN_CURRENT", Uri.parse(url));
            intent.setClass(context, MainActivity.class);
            intent.putExtra("fromWhere", (byte) fromWhere);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        }
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // no app on the device views this URL
        }
    }
}
