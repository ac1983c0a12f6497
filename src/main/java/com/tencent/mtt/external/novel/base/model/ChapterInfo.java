package com.tencent.mtt.external.novel.base.model;

/** One chapter of a book: ids, name, cache file, page range (PDF) and pay marks. */
public class ChapterInfo {
    public String bookId = "";
    public String bookTitle = "";
    public int chapterId;
    public int chapterUuid;
    public int chapterNum;
    public int serialId;
    public int chapterIndex;
    public String chapterName = "";
    public String serialUrl = "";
    public String content;
    public String contentPath;
    public long contentSize;
    public int cacheState;
    public int price;
    // Paid; "purchased" is the read-aloud controller's name for it.
    public boolean payed;
    public boolean purchased;
    // Page ranges of PDF/WX chapters: startPage is the first page, endPage the end of the range.
    public int startPage;
    public int endPage;
    public boolean hasRange;
    public boolean hasOwnPage;
    public int level;
    public boolean downloaded;

    @Override
    public String toString() {
        return "ChapterInfo{" + bookId + "#" + serialId + "," + chapterName + "}";
    }
}
