package com.tencent.mtt.external.novel.base.MTT;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/** Shelf reply: the user's books and extra shelf settings. */
public class GetShelfDataRsp {
    public int iResult;
    public ArrayList<UserBookInfo> vUserBooks = new ArrayList<UserBookInfo>();
    public Map<String, String> shelfExtInfo = new HashMap<String, String>();
}
