package com.tencent.mtt.external.novel.base.model;

/** The stored offline record: a CacheInfo with its row id and update time (NovelOfflineDbHelper maps it to its row). */
public class NovelOfflineInfo extends CacheInfo {
    public Long id;
    public long updateTime;
    // Read by the content page; refresh() derives them from the progress fields.
    public int cachedCount;
    public int maxCachedSerial;

    public NovelOfflineInfo refresh() {
        cachedCount = getCachedCount();
        maxCachedSerial = Math.max(curSerialId, cpCurSerialId);
        return this;
    }

    /** Percent of serialNum cached: 0..100, 101 when complete. */
    public int getProgress(int serialNum) {
        refresh();
        if (state == 3 && (serialNum <= 0 || cachedCount >= serialNum)) return 101;
        if (serialNum <= 0) return 0;
        return Math.min(100, cachedCount * 100 / serialNum);
    }
}
