package com.tencent.mtt.external.novel.base.ui;

import android.view.View;

/** Something that can show a dialog view over its content and take it away again. */
public interface DialogCallback {
    void showDialogView(View view, boolean cancelable);

    void hideDialogView(View view);
}
