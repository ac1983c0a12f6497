package com.tencent.mtt.external.novel.base.data.offline;

import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

/** Whoever starts a book's offline download once the user confirms. */
public interface OfflineDownloader {
    /** Starts (or resumes) the book's download; false when it could not start. */
    boolean addToDownload(NovelInfo info);

    void cancelDownload();
}
