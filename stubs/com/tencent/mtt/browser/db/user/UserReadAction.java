// Stand-in for the host's reading-session row (one ReadActionRecord).
package com.tencent.mtt.browser.db.user;

public class UserReadAction {
    public Long id;
    public String bookId;
    public String date;
    public long duration;
    public int chapterCount;
    public long startTime;
    public int lastSerialId;
}
