// Stand-in for the host browser's alert-dialog builder; the dialog is made on the top activity.
package com.tencent.mtt.base.ui.dialog;

import android.content.Context;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.functionwindow.FunctionWindowManager;

public class QBAlertDialogBuilder {
    String title;
    String message;
    String positiveText;
    String negativeText;

    public QBAlertDialogBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public QBAlertDialogBuilder setMessage(String message) {
        this.message = message;
        return this;
    }

    /** style is the host's button look (1 highlighted, 3 plain); the stand-in draws plain buttons. */
    public QBAlertDialogBuilder setPositiveButton(String text, int style) {
        positiveText = text;
        return this;
    }

    public QBAlertDialogBuilder setNegativeButton(String text, int style) {
        negativeText = text;
        return this;
    }

    public QBAlertDialog create() {
        Context context = FunctionWindowManager.getInstance().getTopActivity();
        if (context == null) {
            context = ContextHolder.getAppContext();
        }
        return new QBAlertDialog(context, title, message, positiveText, negativeText);
    }
}
