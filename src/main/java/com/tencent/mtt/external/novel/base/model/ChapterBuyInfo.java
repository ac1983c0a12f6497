package com.tencent.mtt.external.novel.base.model;

/** A "buy this" suggestion shown in the reader's list: title, whether to flag it, and where it opens. */
public class ChapterBuyInfo {
    public String title = "";
    public boolean showFlag;
    public String target = "";
    public String extra = "";
}
