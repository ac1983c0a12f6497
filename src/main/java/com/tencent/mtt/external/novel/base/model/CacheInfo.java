package com.tencent.mtt.external.novel.base.model;

import com.tencent.mtt.external.novel.base.info.OfflineBookInfo;

/** Offline download state of a book: 0 none, 1 downloading, 3 complete; progress for non-CP and CP books. */
public class CacheInfo extends OfflineBookInfo {
    public int cpId;
    public int state;
    public int curSerialId;
    public int cpCurSerialId;
    public int totalSerialId;
    public int latestSerialId;
    public boolean checked;

    /** Chapters cached so far. */
    public int getCachedCount() {
        return cpId > 0 ? cpCurSerialId : curSerialId;
    }

    public String describe(int total) {
        return bookId + " state=" + state + " cached=" + getCachedCount() + "/" + total;
    }

    @Override
    public String toString() {
        return "CacheInfo{" + bookId + ",cp=" + cpId + ",state=" + state + ",cur=" + curSerialId + ",cpCur=" + cpCurSerialId
                + ",total=" + totalSerialId + ",latest=" + latestSerialId + ",checked=" + checked + "}";
    }
}
