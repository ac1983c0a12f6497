/*
 * Carries one operation resource record between the app and its database row: both directions copy
 * the same six fields, id, book id, type, URL, content and expiry time.
 */
package com.tencent.mtt.external.novel.base.model;

import com.tencent.mtt.browser.db.user.BookOpResEntity;

/** A per-book operation resource (e.g. a banner or notice) stored in the user database. */
public class BookOpRes {
    public Long id;
    public String bookId = "";
    public int type;
    public String url = "";
    public String content = "";
    public long expireTime;

    public BookOpRes() {
    }

    public BookOpRes(BookOpResEntity e) {
        id = e.id;
        bookId = e.bookId;
        type = e.type;
        url = e.url;
        content = e.content;
        expireTime = e.expireTime;
    }

    public BookOpResEntity toEntity() {
        BookOpResEntity e = new BookOpResEntity();
        e.id = id;
        e.bookId = bookId;
        e.type = type;
        e.url = url;
        e.content = content;
        e.expireTime = expireTime;
        return e;
    }

    @Override
    public String toString() {
        // Content and expiry time are left out of the text.
        return "BookOpRes{" + bookId + "," + type + "," + url + "}";
    }
}
