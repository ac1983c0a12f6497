/*
 * Converts offline-novel records between the NovelOfflineInfo model and the NovelOfflineBean
 * database entity, and implements the manager's DbHelper on top of DbManager. Inserts, deletes and
 * updates go through the async session and return its AsyncOperation, while loadAll queries
 * synchronously. toCacheEntry and toDbEntity are exact inverses over the same ten fields, so a
 * round trip keeps every one of them. Five fields change names on the way:
 * latestSerialId/serialId, state/status, curSerialId/progress, totalSerialId/totalCount and
 * cpCurSerialId/downloadedCount.
 */
package com.tencent.mtt.external.novel.engine;

import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.browser.db.DbManager;
import com.tencent.mtt.external.novel.base.manager.NovelOfflineManagerBase;

import java.util.ArrayList;
import java.util.List;

public class NovelOfflineDbHelper implements NovelOfflineManagerBase.DbHelper {
    private com.tencent.mtt.external.novel.base.model.NovelOfflineInfo toCacheEntry(com.tencent.mtt.browser.db.pub.NovelOfflineBean item) {
        com.tencent.mtt.external.novel.base.model.NovelOfflineInfo entry = new com.tencent.mtt.external.novel.base.model.NovelOfflineInfo();
        entry.id = item.id;
        entry.bookId = item.bookId;
        entry.bookName = item.bookName;
        entry.latestSerialId = item.serialId;
        
        entry.state = item.status;
        entry.curSerialId = item.progress;
        entry.totalSerialId = item.totalCount;
        entry.cpCurSerialId = item.downloadedCount;
        entry.cpId = item.cpId;
        entry.updateTime = item.updateTime;
        return entry;
    }
    
    private ArrayList<com.tencent.mtt.external.novel.base.model.NovelOfflineInfo> toCacheEntryList(List<com.tencent.mtt.browser.db.pub.NovelOfflineBean> cacheList) {
        ArrayList<com.tencent.mtt.external.novel.base.model.NovelOfflineInfo> cacheEntryList = new ArrayList<com.tencent.mtt.external.novel.base.model.NovelOfflineInfo>();
        // A null or empty query result gives an empty list rather than null, so callers can
        // iterate without a check.
        if (cacheList == null || cacheList.size() == 0) {
            return cacheEntryList;
        }
        
        for (com.tencent.mtt.browser.db.pub.NovelOfflineBean item : cacheList) {
            cacheEntryList.add(toCacheEntry(item));
        }
        return cacheEntryList;
    }
    
    private com.tencent.mtt.browser.db.pub.NovelOfflineBean toDbEntity(com.tencent.mtt.external.novel.base.model.NovelOfflineInfo cacheEntry) {
        com.tencent.mtt.browser.db.pub.NovelOfflineBean entity = new com.tencent.mtt.browser.db.pub.NovelOfflineBean();
        entity.id = cacheEntry.id;
        entity.bookId = cacheEntry.bookId;
        entity.bookName = cacheEntry.bookName;
        entity.serialId = cacheEntry.latestSerialId;
        entity.status = cacheEntry.state;
        entity.progress = cacheEntry.curSerialId;
        entity.totalCount = cacheEntry.totalSerialId;
        entity.downloadedCount = cacheEntry.cpCurSerialId;
        entity.cpId = cacheEntry.cpId;
        entity.updateTime = cacheEntry.updateTime;        
        return entity;
    }

    @Override
    public com.tencent.mtt.common.dao.async.AsyncOperation save(com.tencent.mtt.external.novel.base.model.NovelOfflineInfo cacheEntry) {
        // With a null entry no insert is queued, and the caller gets null instead of an
        // AsyncOperation.
        if (cacheEntry == null)
            return null;
        return DbManager.getInstance().getAsyncSession().insert(toDbEntity(cacheEntry));
    }

    @Override
    public ArrayList<com.tencent.mtt.external.novel.base.model.NovelOfflineInfo> loadAll() {
        // Unlike the write methods, this reads on the calling thread and returns only after the
        // query completes.
        List<com.tencent.mtt.browser.db.pub.NovelOfflineBean> dbEntities = DbManager.getInstance().queryAll(com.tencent.mtt.browser.db.pub.NovelOfflineBean.class);
        return toCacheEntryList(dbEntities);
    }

    @Override
    public com.tencent.mtt.common.dao.async.AsyncOperation deleteAsync(com.tencent.mtt.external.novel.base.model.NovelOfflineInfo cacheEntry) {
        LogUtils.t("NovelOfflineDBHelper", "deleteNovelCacheAsync:"+cacheEntry);
        return DbManager.getInstance().getAsyncSession().delete(toDbEntity(cacheEntry));
    }

    @Override
    public com.tencent.mtt.common.dao.async.AsyncOperation update(com.tencent.mtt.external.novel.base.model.NovelOfflineInfo  cacheEntry) {
        // A new entity is built from the entry's field values at the moment of the call, and that
        // entity is what the async update receives.
        return DbManager.getInstance().getAsyncSession().update(toDbEntity(cacheEntry));
    }

}
