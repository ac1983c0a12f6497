package com.tencent.mtt.external.novel.base.model;

/** The price part of a chapter's content; NovelContentInfo is the full form. */
public class ChapterSplitterData {
    public int serialId;
    public int price;
    public int discountPrice;
}
