// Stand-in for the host browser's function-window handle: shows the page's content full-screen over an activity.
package com.tencent.mtt.base.functionwindow;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

public class WindowParams implements FunctionWindow {
    final Activity activity;
    final int windowId;
    final Bundle bundle;
    FunctionWindowPage page;
    View contentView;
    FunctionWindowConfig.WindowParams config = new FunctionWindowConfig.WindowParams();
    Dialog dialog;
    boolean closed;

    public WindowParams(Activity activity, int windowId, Bundle bundle) {
        this.activity = activity;
        this.windowId = windowId;
        this.bundle = bundle != null ? bundle : new Bundle();
    }

    @Override
    public void setWindowParams(FunctionWindowConfig.WindowParams params) {
        if (params != null) {
            config = params;
        }
    }

    @Override
    public void setContentView(View view) {
        contentView = view;
        if (dialog != null) {
            dialog.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
        }
    }

    @Override
    public Bundle getBundle() {
        return bundle;
    }

    /** Shows the page: the back key goes to the page first and closes the window if it does not handle it. */
    void show(FunctionWindowPage page) {
        this.page = page;
        dialog = new Dialog(activity, android.R.style.Theme_DeviceDefault_Light_NoActionBar) {
            @Override
            public void onBackPressed() {
                if (WindowParams.this.page == null || !WindowParams.this.page.onBackPressed(0)) {
                    close();
                }
            }
        };
        dialog.setCancelable(false);
        if (contentView != null) {
            dialog.setContentView(contentView, new ViewGroup.LayoutParams(-1, -1));
        }
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(config.backgroundColor));
        dialog.getWindow().setLayout(-1, -1);
        page.startBusiness();
        if (closed) {
            return;
        }
        dialog.show();
        page.onStart(false);
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        FunctionWindowManager.getInstance().onWindowClosed(this);
        if (dialog != null) {
            dialog.dismiss();
        }
        if (page != null) {
            page.onStop(false);
            page.onDestroy();
        }
    }
}
