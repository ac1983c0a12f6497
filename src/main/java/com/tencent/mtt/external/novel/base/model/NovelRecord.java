package com.tencent.mtt.external.novel.base.model;

/** A book's reading record (position and time). */
public class NovelRecord {
    public Long id;
    public String bookId = "";
    public int serialId;
    public int readWords;
    public long time;
}
