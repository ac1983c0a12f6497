package com.tencent.mtt.external.novel.base.model;

import android.graphics.Bitmap;
import android.os.Bundle;

/**
 * Multi-window snapshots as the shared context offers them (NovelContextBase.getSnapshotHost()).
 */
public interface SnapshotHost {
    /** Remembers the reader bundle shown in the current browser window (window maps, snapshot, switch). */
    void saveWindowBundle(Bundle bundle);

    Bitmap getSnapShot(int windowId, boolean isLandscape, boolean createIfMissing);
}
