package com.tencent.mtt.external.novel.base.model;

/** A chapter's text as read from the cache or the server. */
public class NovelContentInfo extends ChapterSplitterData {
    public String bookId = "";
    public String chapterName = "";
    public String content;
    public int memberPrice;
    public int retCode;
    public String contentKey = "";
    public String contentVersion = "";
    public long mLastModifyTime;
    public String siteName = "";
    public String sourceUrl = "";
}
