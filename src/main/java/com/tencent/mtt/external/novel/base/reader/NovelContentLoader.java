package com.tencent.mtt.external.novel.base.reader;

import android.os.Bundle;

import com.tencent.mtt.external.novel.base.core.NovelContextBase;
import com.tencent.mtt.external.novel.base.model.NovelContentInfo;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelBookInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.reader.IReader;

/** Feeds a reader chapters of a cached book from local storage (no network request). */
public class NovelContentLoader {
    /** The reader last fed by loadContent; its chapter requests are answered here. */
    static IReader sReader;

    /** Opens the chapter at a word position. Returns false when the chapter is not stored locally. */
    public static boolean loadContent(IReader reader, NovelBookInfo book, int serialId, int position, Object extra,
            NovelContextBase host) {
        NovelContentInfo info = read(book, serialId);
        if (reader == null || info == null) {
            return false;
        }
        sReader = reader;
        Bundle pos = new Bundle();
        pos.putInt("Position", position);
        reader.doAction(7, pos, null);
        reader.doAction(19, toBundle(info, book, serialId), null);
        return true;
    }

    /** Answers the reader's request for a neighbouring chapter (15) from local storage; true when handled. */
    public static boolean handleReaderAction(int action, Object arg1, Object arg2, NovelBookInfo book, NovelContextBase host) {
        IReader reader = sReader;
        if (action != 15 || !(arg1 instanceof Bundle) || reader == null) {
            return false;
        }
        int serialId = ((Bundle) arg1).getInt("ChapterId");
        NovelContentInfo info = read(book, serialId);
        Bundle data = info != null ? toBundle(info, book, serialId) : new Bundle();
        data.putInt("ChapterID", serialId);
        data.putBoolean("State", info != null);
        reader.doAction(20, data, null);
        return true;
    }

    static NovelContentInfo read(NovelBookInfo book, int serialId) {
        if (book == null) {
            return null;
        }
        NovelInfo info;
        if (book instanceof NovelInfo) {
            info = (NovelInfo) book;
        } else {
            info = new NovelInfo();
            info.bookId = book.bookId;
            info.serialNum = book.serialNum;
        }
        return NovelDataManager.getInstance().getContent(serialId, info, false, 0, "", 110, 0, false, false, false, null);
    }

    static Bundle toBundle(NovelContentInfo info, NovelBookInfo book, int serialId) {
        Bundle data = new Bundle();
        data.putInt("ChapterID", serialId);
        data.putInt("TotalChapter", book.serialNum);
        data.putString("ChapterName", info.chapterName);
        data.putString("Content", info.content);
        data.putInt("ChapterType", 0);
        return data;
    }
}
