package com.tencent.mtt.external.novel.base.MTT;

/** One comment under a chapter. */
public class QuanPostMsgInfo {
    public String sUserName = "";
    public String sPostText = "";
}
