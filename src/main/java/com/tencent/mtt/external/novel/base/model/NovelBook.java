/*
 * Plain data holder with no behaviour; its text fields start empty rather than null, while id
 * stays null until assigned.
 */
package com.tencent.mtt.external.novel.base.model;

/** A per-book key/value row (NovelBookEntity's model form). */
public class NovelBook {
    public Long id;
    public String bookId = "";
    public String name = "";
    public String value = "";
    public int type;
    public int state;
    public String extra = "";
    public boolean flag;
    public int count;
    public long size;
    public long time;
    public int order;
    public String data = "";
}
