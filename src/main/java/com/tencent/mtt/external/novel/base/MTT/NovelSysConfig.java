package com.tencent.mtt.external.novel.base.MTT;

import java.util.ArrayList;

/** Server configuration of the reader: content checks and page URLs. */
public class NovelSysConfig {
    public int iHideFinishTips;
    public int iCheckContentLastN;
    public long lCheckContentLastNValidTime;
    public long lCheckContentOtherValidTime;
    public int iMinContentLen;
    public ArrayList<String> vInvalidContents = new ArrayList<String>();
    public String personalCenterUrl = "";
    public String shareUrl = "";
}
