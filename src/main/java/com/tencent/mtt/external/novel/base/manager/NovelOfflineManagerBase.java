/*
 * Holds every book's offline-cache record in a map keyed by book id, loaded from the database on
 * first access and written back through DbHelper on each change. The saved set records which book
 * ids already have a database row, so a change inserts the first time and updates afterwards, and
 * removal deletes only rows that exist. Every method that touches the map synchronizes on this
 * object; task and progress views are built from a record on each call.
 */
package com.tencent.mtt.external.novel.base.manager;

import com.tencent.mtt.common.dao.async.AsyncOperation;
import com.tencent.mtt.external.novel.base.core.NovelContextBase;
import com.tencent.mtt.external.novel.base.info.OfflineBookInfo;
import com.tencent.mtt.external.novel.base.model.CacheInfo;
import com.tencent.mtt.external.novel.base.model.NovelOfflineInfo;
import com.tencent.mtt.external.novel.base.model.OfflineManager;
import com.tencent.mtt.external.novel.base.offline.NovelOfflineTaskInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelBookInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The offline-cache records of all books (NovelOfflineInfo, a CacheInfo with its row data), kept in
 * memory and written through DbHelper on every change.
 */
public class NovelOfflineManagerBase implements OfflineManager {
    /**
     * Storage for the records; each write returns an AsyncOperation that the methods here do not
     * wait on.
     */
    public interface DbHelper {
        AsyncOperation save(NovelOfflineInfo info);

        ArrayList<NovelOfflineInfo> loadAll();

        AsyncOperation deleteAsync(NovelOfflineInfo info);

        AsyncOperation update(NovelOfflineInfo info);
    }

    protected final DbHelper db;
    /**
     * Null until first use; infos() fills it.
     */
    private LinkedHashMap<String, NovelOfflineInfo> infos;
    /**
     * Book ids whose record is known to be in the database.
     */
    private final java.util.HashSet<String> saved = new java.util.HashSet<String>();

    public NovelOfflineManagerBase(DbHelper db, NovelContextBase context) {
        this.db = db;
    }

    /**
     * Loads once: a failing loadAll leaves an empty map, and a later row with the same book id
     * replaces an earlier one.
     */
    private synchronized LinkedHashMap<String, NovelOfflineInfo> infos() {
        if (infos == null) {
            infos = new LinkedHashMap<String, NovelOfflineInfo>();
            ArrayList<NovelOfflineInfo> rows = null;
            try {
                rows = db.loadAll();
            } catch (Exception e) {
                // no stored records yet
            }
            if (rows != null) {
                for (NovelOfflineInfo row : rows) {
                    infos.put(row.bookId, row);
                    saved.add(row.bookId);
                }
            }
        }
        return infos;
    }

    public synchronized CacheInfo getCacheInfo(String bookId) {
        return bookId == null ? null : infos().get(bookId);
    }

    public synchronized ArrayList<CacheInfo> getCacheInfos() {
        return new ArrayList<CacheInfo>(infos().values());
    }

    /** A fresh record in state 0 for a book of serialNum chapters. */
    public synchronized void resetCacheInfo(String bookId, int serialNum, int cpId) {
        // A book with no record gets a new one added to the map before the update, so
        // updateCacheInfo sees it as its own row and does not copy fields.
        NovelOfflineInfo c = infos().get(bookId);
        if (c == null) {
            c = new NovelOfflineInfo();
            c.bookId = bookId;
            infos().put(bookId, c);
        }
        c.cpId = cpId;
        c.state = 0;
        c.curSerialId = 0;
        c.cpCurSerialId = 0;
        c.totalSerialId = serialNum;
        c.latestSerialId = serialNum;
        updateCacheInfo(c);
    }

    /** Stores the record (inserted the first time, updated after). */
    public synchronized void updateCacheInfo(CacheInfo c) {
        // Records without a book id are ignored.
        if (c == null || c.bookId == null) return;
        NovelOfflineInfo row = infos().get(c.bookId);
        if (row == null) {
            row = new NovelOfflineInfo();
            infos().put(c.bookId, row);
        }
        // A CacheInfo that is not the stored object has its fields copied into the stored row, and
        // the caller's object is not kept.
        if (row != c) {
            row.bookId = c.bookId;
            row.bookName = c.bookName;
            row.cpId = c.cpId;
            row.state = c.state;
            row.curSerialId = c.curSerialId;
            row.cpCurSerialId = c.cpCurSerialId;
            row.totalSerialId = c.totalSerialId;
            row.latestSerialId = c.latestSerialId;
            row.checked = c.checked;
        }
        row.updateTime = System.currentTimeMillis();
        row.refresh();
        // add returns true only the first time, so the first write is save and later ones update.
        if (saved.add(c.bookId)) {
            db.save(row);
        } else {
            db.update(row);
        }
    }

    public synchronized void removeCacheInfo(String bookId) {
        NovelOfflineInfo c = infos().remove(bookId);
        // A record that never reached the database is removed from memory only.
        if (c != null && saved.remove(bookId)) db.deleteAsync(c);
    }

    /** True when the integrity pass has visited every record. */
    public synchronized boolean isAllChecked() {
        // An empty store counts as all checked.
        for (CacheInfo c : infos().values()) {
            if (!c.checked) return false;
        }
        return true;
    }

    public synchronized NovelOfflineInfo getOfflineInfo(String bookId) {
        NovelOfflineInfo c = infos().get(bookId);
        return c == null ? null : c.refresh();
    }

    public synchronized ArrayList<OfflineBookInfo> getOfflineBooks() {
        ArrayList<OfflineBookInfo> list = new ArrayList<OfflineBookInfo>();
        // The list holds the stored records themselves, so changes to them alter memory without a
        // database write.
        list.addAll(infos().values());
        return list;
    }

    /** The task view of a record: status 1 downloading, 3 done, 0 none. */
    public synchronized NovelOfflineTaskInfo getTaskInfo(String bookId) {
        CacheInfo c = getCacheInfo(bookId);
        if (c == null) return null;
        NovelOfflineTaskInfo t = new NovelOfflineTaskInfo();
        t.bookId = bookId;
        // Only states 1 and 3 pass through; any other state, 2 for example, shows as 0.
        t.status = c.state == 1 ? 1 : c.state == 3 ? 3 : 0;
        // cpId 0 counts curSerialId, any other cpId counts cpCurSerialId.
        t.cachedCount = c.cpId == 0 ? c.curSerialId : c.cpCurSerialId;
        t.totalCount = c.totalSerialId;
        return t;
    }

    /** True when the book's download is complete and its cache folder is on disk. */
    public boolean hasOfflineFile(String bookId) {
        CacheInfo c = getCacheInfo(bookId);
        // Both checks must pass: state 3 in the record and a cache header reported by the cache
        // engine.
        return c != null && c.state == 3 && com.tencent.mtt.external.novel.engine.NovelCacheEngine.getInstance().hasCacheHeader(bookId, 3);
    }

    public NovelOfflineTaskInfo getTask(String bookId) {
        return getTaskInfo(bookId);
    }

    /** Download progress 0..100 of a book, against the given book's chapter count when known. */
    public int getOfflineProgress(String bookId, NovelBookInfo book) {
        NovelOfflineTaskInfo t = getTaskInfo(bookId);
        // No record gives 0; a null book passes 0 as the chapter count to getProgress.
        return t == null ? 0 : t.getProgress(book != null ? book.serialNum : 0);
    }
}
