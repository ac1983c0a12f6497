package com.tencent.mtt.external.novel.base.model;

import com.tencent.mtt.external.novel.base.offline.NovelOfflineTask;
import com.tencent.mtt.external.novel.base.offline.NovelOfflineTaskInfo;

/** Offline downloads as the shared context offers them (engine.NovelOfflineManager). */
public interface OfflineManager {
    /** The book's download task, or null. */
    NovelOfflineTask getTask(String bookId);

    /** Progress info of a shelf item's download, or null. */
    NovelOfflineTaskInfo getTaskInfo(String bookId);

    /** True when the book's downloaded file is on disk. */
    boolean hasOfflineFile(String bookId);
}
