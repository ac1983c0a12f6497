package com.tencent.mtt.external.novel.inhost;

import android.os.Bundle;

/** The plug-in's own activity as the host and the managers reach it (NovelInterfaceAbstract.mActiviInterface). */
public interface NovelActivityInterface {
    /** Shows the reader for a saved reader bundle (multi-window switch). */
    void openContentPage(Bundle bundle);
}
