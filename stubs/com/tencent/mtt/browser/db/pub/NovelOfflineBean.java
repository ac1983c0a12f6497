// Stand-in for the host's public-database row of a book's offline download (one per book).
package com.tencent.mtt.browser.db.pub;

public class NovelOfflineBean {
    public static final String[] KEY = { "bookId" };
    public Long id;
    public String bookId;
    public String bookName;
    public int serialId;
    public int status;
    public int progress;
    public int totalCount;
    public int downloadedCount;
    public long updateTime;
    public int cpId;
}
