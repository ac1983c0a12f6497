package com.tencent.mtt.external.novel.base.MTT;

/** A book on the user's shelf in a reply; book and stBook are the same object. */
public class UserBookInfo {
    public int iBookType;
    public int iReadSerialId;
    public int iReadWords;
    /** The shelf (cp id) the book is on. */
    public int iShelfCpId;
    public BookInfo stBook;
    public BookInfo book;

    public UserBookInfo(BookInfo b) {
        stBook = b;
        book = b;
    }
}
