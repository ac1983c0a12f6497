package com.tencent.mtt.external.novel.base.model;

/** Paid chapters of a book, as a comma-joined list of serial ids (see ListStringUtils). */
public class BookPaidInfo extends BookPayRecord {
    public String paidChapters = "";
}
