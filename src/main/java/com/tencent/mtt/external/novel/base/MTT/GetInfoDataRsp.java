package com.tencent.mtt.external.novel.base.MTT;

import java.util.HashMap;
import java.util.Map;

/** Book info reply keyed by book id; bookInfos and mapBooks are the same map. */
public class GetInfoDataRsp {
    public Map<String, UserBookInfo> mapBooks = new HashMap<String, UserBookInfo>();
    public Map<String, UserBookInfo> bookInfos = mapBooks;
}
