package com.tencent.mtt.external.novel.base.tts;

import com.tencent.mtt.external.novel.base.core.NovelContextBase;

import java.util.HashMap;
import java.util.Map;

/** Reports how a read-aloud session ended: 1 user stop, 2 end reached, 3 cancelled, 4 engine load cancelled, 5 error. */
public class TtsStatReporter {
    private static final TtsStatReporter sInstance = new TtsStatReporter();
    private String bookId = "";
    private String bookName = "";
    private final Map<String, String> extras = new HashMap<String, String>();

    public static TtsStatReporter getInstance() {
        return sInstance;
    }

    public synchronized TtsStatReporter setBook(String bookId, String bookName) {
        this.bookId = bookId;
        this.bookName = bookName;
        return this;
    }

    public synchronized TtsStatReporter put(String key, Object value) {
        extras.put(key, String.valueOf(value));
        return this;
    }

    /** Sends the event with the values put since the last report, then clears them. */
    public synchronized void report(int code, NovelContextBase context) {
        Map<String, String> values = new HashMap<String, String>(extras);
        values.put("code", String.valueOf(code));
        values.put("book_id", bookId);
        values.put("book_name", bookName);
        extras.clear();
        if (context != null) {
            context.statManager.statWithBeacon("novel_tts", values);
        }
    }
}
