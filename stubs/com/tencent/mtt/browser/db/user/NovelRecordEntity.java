// Stand-in for the host's reading-record row (one per book).
package com.tencent.mtt.browser.db.user;

public class NovelRecordEntity {
    public static final String[] KEY = { "bookId" };
    public Long id;
    public String bookId;
    public int serialId;
    public int readWords;
    public long time;
}
