package com.tencent.mtt.external.novel.base.MTT;

/** One chapter in a content reply: which chapter, and its text. */
public class BookSerialContent {
    public SerialInfo stSerialInfo;
    public ContentInfo stContent;
    /** Per chapter: 0, or 1013 for a chapter that must be bought (then without stContent) and its price. */
    public int iRet;
    public int iPrice;
}
