// Stand-in for the host browser's base dialog: an Android Dialog with the host's skin and config hooks.
package com.tencent.mtt.base.ui.dialog.base;

import android.app.Dialog;
import android.content.Context;

public class BaseDialog extends Dialog {
    boolean showingFilter;

    public BaseDialog(Context context, int theme) {
        super(context, theme);
    }

    /** With the filter on, show() on a dialog already showing does nothing. */
    public void enableShowingFilter(boolean enable) {
        showingFilter = enable;
    }

    @Override
    public void show() {
        if (showingFilter && isShowing()) {
            return;
        }
        super.show();
    }

    /** Called by the host after a configuration change; subclasses re-apply their layout. */
    public void onConfigChange() {
    }

    /** Called by the host after a skin switch; subclasses re-apply their colours. */
    public void onSwitchSkin() {
    }
}
