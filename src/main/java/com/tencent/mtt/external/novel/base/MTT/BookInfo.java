package com.tencent.mtt.external.novel.base.MTT;

/** A book in server replies; bookId is the shelf page's name for sBookId. */
public class BookInfo {
    public String sBookId = "";
    public String bookId = "";
    public String sBookName = "";
    public String sAuthor = "";
    public int iSerialNum;
    public int serialStatus;
    public long lastSerialTime;
    public String lastSerialName = "";
    public String updateInfo = "";
    public SerialInfo stLastSerial;

    public BookInfo(String id, String name) {
        sBookId = id;
        bookId = id;
        sBookName = name;
    }
}
