// Stand-in for the host's row of a local shelf change not yet synced.
package com.tencent.mtt.browser.db.user;

public class NovelShelfActionBean {
    public Long id;
    public String bookId;
    public int action;
    public int shelfCpId;
    public long time;
}
