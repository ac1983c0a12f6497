// Stand-in for the host's row of a per-book operation resource.
package com.tencent.mtt.browser.db.user;

public class BookOpResEntity {
    public Long id;
    public String bookId;
    public int type;
    public String url;
    public String content;
    public long expireTime;
}
