package com.tencent.mtt.external.novel.base.ui;

import android.os.Bundle;

/** The container as its pages use it. */
public interface NovelHostContainer {
    /** False when the container runs inside the host's full-screen reading mode. */
    boolean isStatusBarShown();

    void openPage(int pageType, Bundle params, boolean anim);

    void back(boolean byUser);
}
