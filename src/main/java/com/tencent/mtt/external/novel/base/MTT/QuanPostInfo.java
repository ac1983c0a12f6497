package com.tencent.mtt.external.novel.base.MTT;

import java.util.ArrayList;

/** A chapter's community thread: name, count, URL and latest comments (postName/postCount = sPostName/iPostCount). */
public class QuanPostInfo {
    public String postName = "";
    public int postCount;
    public String sPostName = "";
    public int iPostCount;
    public String sPostUrl = "";
    public ArrayList<QuanPostMsgInfo> vPostMsgs = new ArrayList<QuanPostMsgInfo>();
}
