package com.tencent.mtt.external.novel.base.model;

/** One reading session: book, day (yyyyMMdd), length and start in seconds, chapters read, last serial. */
public class ReadActionRecord {
    public String bookId = "";
    public String date = "";
    public long duration;
    public int chapterCount;
    public long startTime;
    public int lastSerialId;

    @Override
    public String toString() {
        return "ReadActionRecord{" + bookId + "," + date + ",dur=" + duration + ",chapters=" + chapterCount + ",start=" + startTime + ",last=" + lastSerialId + "}";
    }
}
