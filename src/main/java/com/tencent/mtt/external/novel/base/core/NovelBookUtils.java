package com.tencent.mtt.external.novel.base.core;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.data.BookFileUtils;

/** Where a book's content comes from, by its id. */
public class NovelBookUtils {
    /** 3: a local file (text loaded from the file), 2: a WX book, 1: the content server. */
    public static int getBookSource(String bookId) {
        if (BookFileUtils.isLocalBook(bookId)) return 3;
        return isWxBook(bookId) ? 2 : 1;
    }

    /** WX books carry a "wx" id prefix. */
    public static boolean isWxBook(String bookId) {
        return bookId != null && bookId.startsWith("wx");
    }

    /** Text shown while a book's chapter list is empty. */
    public static String getEmptyTip(String bookId) {
        return ContextHolder.getAppContext().getString(R.string.novel_loading);
    }
}
