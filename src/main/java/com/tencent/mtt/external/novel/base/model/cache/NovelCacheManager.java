/*
 * Passes offline-record lookups straight to the engine's singleton offline manager; the context
 * given to the constructor is not kept.
 */
package com.tencent.mtt.external.novel.base.model.cache;

import com.tencent.mtt.external.novel.base.core.NovelContextBase;
import com.tencent.mtt.external.novel.base.model.NovelOfflineInfo;
import com.tencent.mtt.external.novel.engine.NovelOfflineManager;

/** The reader's view of offline-cache records (the offline manager's store). */
public class NovelCacheManager {

    public NovelCacheManager(NovelContextBase context) {
    }

    /**
     * Whatever the singleton returns, including null, is passed back unchanged.
     */
    public NovelOfflineInfo getOfflineInfo(String bookId) {
        return NovelOfflineManager.getInstance().getOfflineInfo(bookId);
    }
}
