package com.tencent.mtt.external.novel.base.model;

/** Chapter content as the title bar and read-aloud see it: the text and its titles. */
public class ChapterContent extends NovelContentInfo {
    public String text;
    public String chapterTitle = "";
    public String customTitle = "";
}
