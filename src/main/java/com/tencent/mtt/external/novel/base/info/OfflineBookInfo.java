package com.tencent.mtt.external.novel.base.info;

/** A book that has an offline (downloaded) copy; CacheInfo and NovelOfflineInfo extend this one record. */
public class OfflineBookInfo {
    public String bookId = "";
    public String bookName = "";
}
