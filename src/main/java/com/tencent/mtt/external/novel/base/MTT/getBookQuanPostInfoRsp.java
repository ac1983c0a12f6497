package com.tencent.mtt.external.novel.base.MTT;

import java.util.HashMap;
import java.util.Map;

/** Chapter threads keyed by chapter id; mapPostInfos and postInfoMap are the same map. */
public class getBookQuanPostInfoRsp {
    public Map<Integer, QuanPostInfo> postInfoMap = new HashMap<Integer, QuanPostInfo>();
    public Map<Integer, QuanPostInfo> mapPostInfos = postInfoMap;
}
