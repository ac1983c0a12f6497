// Stand-in for the host's per-book key/value row (flag stored as 0/1).
package com.tencent.mtt.browser.db.user;

public class NovelBookEntity {
    public Long id;
    public String bookId;
    public String name;
    public String value;
    public int type;
    public int state;
    public String extra;
    public int flag;
    public int count;
    public long size;
    public long time;
    public int order;
    public String data;
}
