/*
 * Groups chapter entries for one book; each entry has its own iRet beside the reply's.
 */
package com.tencent.mtt.external.novel.base.MTT;

import java.util.ArrayList;

/** Chapter content reply. */
public class OptContentRsp {
    public int iRet;
    public String sBookId = "";
    public ArrayList<BookSerialContent> vecContent = new ArrayList<BookSerialContent>();
}
