/*
 * Keeps one lazily made instance that mirrors shelf book records into NovelDataManager and manages
 * each book's cache folder. updateBookInfo and update merge a server record into a local book and
 * store it; removing a book deletes its folder, resets the offline record when asked, then runs a
 * Runnable listener.
 */
package com.tencent.mtt.external.novel.engine;

import android.text.TextUtils;

import com.tencent.mtt.external.novel.base.MTT.BookInfo;
import com.tencent.mtt.external.novel.base.MTT.UserBookInfo;
import com.tencent.mtt.external.novel.base.core.FileManager;
import com.tencent.mtt.external.novel.base.model.BookManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

import java.io.File;

/** The shelf's book records (through NovelDataManager) and each book's cache folder. */
public class NovelBookManager implements BookManager {
    private static NovelBookManager sInstance;
    public volatile boolean loaded;

    public static synchronized NovelBookManager getInstance() {
        if (sInstance == null) {
            sInstance = new NovelBookManager();
        }
        return sInstance;
    }

    @Override
    public synchronized void load() {
        if (!loaded) {
            NovelDataManager.getInstance().getBookList();
            // Set only after getBookList returns, so if it throws the next load tries again;
            // synchronized keeps two callers from loading at once.
            loaded = true;
        }
    }

    @Override
    public void updateBookInfo(NovelInfo book, UserBookInfo info, int cpId, int flags) {
        // stBook is preferred over book; with no UserBookInfo or neither record, nothing changes.
        BookInfo server = info == null ? null : info.stBook != null ? info.stBook : info.book;
        if (book == null || server == null) {
            return;
        }
        // A server serial count of 0 or less leaves the local count as it was, and a local name
        // that is already set is kept.
        if (server.iSerialNum > 0) {
            book.serialNum = server.iSerialNum;
        }
        if (TextUtils.isEmpty(book.bookName)) {
            book.bookName = server.sBookName;
        }
        book.serialStatus = server.serialStatus;
        book.lastSerialTime = server.lastSerialTime;
        book.lastSerialName = server.lastSerialName;
        book.updateInfo = server.updateInfo;
        // When the last-serial record is present, its name and time replace the flat fields copied
        // just above.
        if (server.stLastSerial != null) {
            book.lastSerialUuid = server.stLastSerial.uuid;
            book.lastSerialName = server.stLastSerial.name;
            book.lastSerialTime = server.stLastSerial.time;
        }
        NovelDataManager.getInstance().updateBookInfo(book);
    }

    @Override
    public void update(NovelInfo book, UserBookInfo info, int cpId, int flags) {
        updateBookInfo(book, info, cpId, flags);
    }

    @Override
    public void deleteBookCache(String bookId, boolean removeOffline) {
        File dir = NovelInterfaceImpl.getInstance().sContext.fileManager.getBookDir(bookId);
        if (dir != null && dir.exists()) {
            FileManager.deleteAll(dir);
        }
        if (removeOffline) {
            NovelOfflineManager.getInstance().resetCacheInfo(bookId, 0, 0);
        }
    }

    @Override
    public void removeBook(String bookId, Object listener, boolean removeFiles) {
        // removeFiles decides whether the offline record is reset too; the folder itself is
        // deleted whenever it exists.
        deleteBookCache(bookId, removeFiles);
        if (listener instanceof Runnable) {
            ((Runnable) listener).run();
        }
    }
}
