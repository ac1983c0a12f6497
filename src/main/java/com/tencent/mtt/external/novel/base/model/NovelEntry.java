package com.tencent.mtt.external.novel.base.model;

/** A shelf entry: a book on a CP's shelf with its position. */
public class NovelEntry {
    public Long id;
    public String bookId = "";
    public int shelfCpId;
    public int order;
    public long time;
}
