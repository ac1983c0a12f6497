package com.tencent.mtt.external.novel.base.data;

/** Per-book key/value data (e.g. the store a book was offlined from); nothing reads it back, so none is kept. */
public class NovelBookData {
    public final String bookId;

    public NovelBookData(String bookId) {
        this.bookId = bookId;
    }

    public NovelBookData put(String key, Object value) {
        return this;
    }
}
