package com.tencent.mtt.external.novel.base.model;

/** A book's purchase state as the pay flow records it; BookPayInfo adds the paid chapters. */
public class BookPayRecord {
    public String bookId = "";
    public int payType;
    public boolean autoPay;
}
