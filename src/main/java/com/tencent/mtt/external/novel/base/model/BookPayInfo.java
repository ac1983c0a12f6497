package com.tencent.mtt.external.novel.base.model;

import com.tencent.mtt.external.novel.base.MTT.CPUserPayRecord;

/** A book's pay record as the data manager keeps it, with its paid chapters as a comma-joined list of serial ids. */
public class BookPayInfo extends BookPaidInfo {
    public String payedChapters = "";

    public static BookPayInfo fromRecord(CPUserPayRecord r) {
        BookPayInfo info = new BookPayInfo();
        info.bookId = r.sBookId;
        info.payType = r.iPayType;
        info.payedChapters = r.sSerialIds == null ? "" : r.sSerialIds;
        return info;
    }
}
