package com.tencent.mtt.external.novel.base.data;

import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.util.ArrayList;

/** One request to the content server, echoed back in the reply's NovelMessage.request. */
public class ContentRequest {
    public int action;
    /** 0 user read, 1 preload, 2 other (only 0 and 1 are reported). */
    public int source;
    public String bookId;
    public ArrayList chapterIds = new ArrayList();
    public NovelInfo novelInfo;
    public int serialId;
    public int shelfCpId;
    public int totalSerialNum;
    public Object extra;
    public boolean clearOld;
    public ArrayList newChapters;
}
