package com.tencent.mtt.external.novel.base.tools;

import com.tencent.mtt.external.novel.base.data.BookFileUtils;

/** The kind of book by its id: 0 online, 1 text file, 2 pdf, 3 comic. */
public class NovelTypeHelper {
    public static int getNovelType(String bookId) {
        return BookFileUtils.getFileType(bookId);
    }
}
