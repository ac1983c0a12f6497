package com.tencent.mtt.external.novel.base.MTT;

/** One purchase record of the user: book, pay type and the paid serial ids (comma-joined). */
public class CPUserPayRecord {
    public String sBookId = "";
    public int iPayType;
    public String sSerialIds = "";
}
