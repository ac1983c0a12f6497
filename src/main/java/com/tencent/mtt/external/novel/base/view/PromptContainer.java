package com.tencent.mtt.external.novel.base.view;

import android.view.View;

/** A container that shows prompt views over its pages. */
public interface PromptContainer {
    /** Shows v over the content; a cancelable prompt is cancelled by the back key. */
    void showView(View v, boolean cancelable);

    void dismissView(View v);
}
