package com.tencent.mtt.external.novel.inhost.base;

import com.tencent.mtt.external.novel.base.model.CacheInfo;
import com.tencent.mtt.external.novel.engine.NovelOfflineManager;

/** One cell of the shelf grid: a book (item_id) with its title, edit state and update mark. */
public class NovelShelfItemData {
    /** 0 normal, 1 being edited (checkable). */
    public int editType;
    public String title = "";
    public String item_id = "";
    public int id;
    public int updateFlag;

    public NovelShelfItemData() {
    }

    public NovelShelfItemData(NovelInfo info) {
        item_id = info.bookId;
        title = info.bookName;
        id = info.serialNum;
        updateFlag = info.updateFlag;
    }

    public boolean hasUpdatedNotice() {
        return updateFlag > 0;
    }

    /** True when the book's offline download is complete. */
    public static boolean isOfflineFinished(String bookId) {
        CacheInfo c = bookId == null ? null : NovelOfflineManager.getInstance().getCacheInfo(bookId);
        return c != null && c.state == 3;
    }
}
