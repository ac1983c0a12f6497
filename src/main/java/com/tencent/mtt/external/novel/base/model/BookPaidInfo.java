package com.tencent.mtt.external.novel.base.model;

/** A book's purchase state with its paid chapters (BookPayInfo.payedChapters). */
public class BookPaidInfo extends BookPayRecord {
}
