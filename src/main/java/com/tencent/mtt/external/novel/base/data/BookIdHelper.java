package com.tencent.mtt.external.novel.base.data;

import com.tencent.mtt.external.novel.base.core.NovelBookUtils;

/** The kind of a book id: 3 local file, 2 WX, 1 online (see NovelBookUtils.getBookSource). */
public class BookIdHelper {
    public static int getBookType(String bookId) {
        return NovelBookUtils.getBookSource(bookId);
    }
}
