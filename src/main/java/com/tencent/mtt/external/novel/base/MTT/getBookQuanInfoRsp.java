package com.tencent.mtt.external.novel.base.MTT;

/** Circle info reply: ret 0 supported, 1 not supported. */
public class getBookQuanInfoRsp {
    public int ret;
    public QuanInfo quanInfo;
}
