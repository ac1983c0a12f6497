// Stand-in for the host's shelf-entry row (one book on one CP shelf).
package com.tencent.mtt.browser.db.user;

public class NovelEntryEntity {
    public static final String[] KEY = { "bookId", "shelfCpId" };
    public Long id;
    public String bookId;
    public int shelfCpId;
    public int order;
    public long time;
}
