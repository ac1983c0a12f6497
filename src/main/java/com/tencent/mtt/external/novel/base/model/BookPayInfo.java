package com.tencent.mtt.external.novel.base.model;

import com.tencent.mtt.external.novel.base.MTT.CPUserPayRecord;

/** A book's pay record as the data manager keeps it; payedChapters is its name for paidChapters. */
public class BookPayInfo extends BookPaidInfo {
    public String payedChapters = "";

    /** Both chapter-list names hold the same list. */
    public void setChapters(String chapters) {
        payedChapters = chapters == null ? "" : chapters;
        paidChapters = payedChapters;
    }

    public static BookPayInfo fromRecord(CPUserPayRecord r) {
        BookPayInfo info = new BookPayInfo();
        info.bookId = r.sBookId;
        info.payType = r.iPayType;
        info.setChapters(r.sSerialIds);
        return info;
    }
}
