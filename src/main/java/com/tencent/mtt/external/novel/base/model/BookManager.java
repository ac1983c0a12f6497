package com.tencent.mtt.external.novel.base.model;

import com.tencent.mtt.external.novel.base.MTT.UserBookInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

/** The shelf's book records and their caches (engine.NovelBookManager). */
public interface BookManager {
    /** Reads the shelf books from the database once. */
    void load();

    /** Copies the server's book info into the record and saves it. */
    void updateBookInfo(NovelInfo book, UserBookInfo info, int cpId, int flags);

    /** Same as updateBookInfo (the name the content page uses). */
    void update(NovelInfo book, UserBookInfo info, int cpId, int flags);

    /** Deletes the book's cache folder; with removeOffline also its offline-cache record. */
    void deleteBookCache(String bookId, boolean removeOffline);

    /** A book left the shelf: drops its cache (and offline record when removeFiles); listener may be null. */
    void removeBook(String bookId, Object listener, boolean removeFiles);
}
