package com.tencent.mtt.external.novel.inhost;

import android.view.View;

import com.tencent.mtt.QbActivityBase;
import com.tencent.mtt.external.novel.base.core.NovelContextBase;

/** What the host browser asks of the plug-in when its pages run inside the host's own activity. */
public interface HostDelegate {
    /** Makes the novel page for a qb://ext/novel URL in the host activity, loads the URL and returns the page. */
    View showNovelPage(QbActivityBase activity, String url);

    void setReadingMode(boolean bNight);

    boolean isNovelPageActive();

    NovelContextBase getNovelContext();

    void onStop(boolean bMultiWindows, QbActivityBase activity);
}
