package com.tencent.mtt.external.novel.base.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A view shown as a dialog over a page (or inside NovelContentDialog). Cancelling it (back key,
 * cancel button, cancel()) reaches onCancelListener; dismissing it takes it off the screen.
 */
public class NovelWaitingView extends FrameLayout implements DialogInterface {
    public DialogInterface.OnCancelListener onCancelListener = null;
    /** Whether the back key / an outside tap may cancel it. */
    public boolean cancelable = true;

    public NovelWaitingView(Context context) {
        super(context);
    }

    @Override
    public void cancel() {
        if (onCancelListener != null) {
            onCancelListener.onCancel(this);
        }
        dismiss();
    }

    @Override
    public void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }
}
