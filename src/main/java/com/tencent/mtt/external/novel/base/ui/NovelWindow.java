package com.tencent.mtt.external.novel.base.ui;

import android.os.Bundle;

import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

/** The container as the reader opens further pages from it. */
public interface NovelWindow {
    void openPage(int pageType, Bundle params, boolean anim);

    void openPageWithBook(int pageType, Bundle params, boolean anim, NovelInfo book);
}
