package com.tencent.mtt.external.novel.base.MTT;

/** A chapter's text in a content reply. */
public class ContentInfo {
    public String sContentId = "";
    public String sContent = "";
}
