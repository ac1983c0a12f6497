package com.tencent.mtt.external.novel.base.MTT;

/** One chapter in a content reply: which chapter, and its text. */
public class BookSerialContent {
    public SerialInfo stSerialInfo;
    public ContentInfo stContent;
}
