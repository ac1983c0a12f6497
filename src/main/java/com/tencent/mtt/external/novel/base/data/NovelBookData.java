package com.tencent.mtt.external.novel.base.data;

import java.util.HashMap;

/** Per-book key/value data kept for the process (e.g. the store a book was offlined from). */
public class NovelBookData {
    private static final HashMap<String, HashMap<String, Object>> DATA = new HashMap<String, HashMap<String, Object>>();
    public final String bookId;

    public NovelBookData(String bookId) {
        this.bookId = bookId;
    }

    public NovelBookData put(String key, Object value) {
        synchronized (DATA) {
            HashMap<String, Object> m = DATA.get(bookId);
            if (m == null) DATA.put(bookId, m = new HashMap<String, Object>());
            m.put(key, value);
        }
        return this;
    }
}
