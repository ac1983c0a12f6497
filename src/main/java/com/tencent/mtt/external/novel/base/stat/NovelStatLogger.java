/*
 * Builds one record through chainable setters that all write into a single insertion-ordered map,
 * so putting the same key again overwrites the value in its original place. A step trace is made
 * only when trace() is first called, and its steps travel with the record. report(String) sends at
 * most once: the first call sets done, stores the result and sends the text form built by
 * NovelStatEvent.toStrings. cancel() sets done, so nothing is sent after it.
 */
package com.tencent.mtt.external.novel.base.stat;

import com.tencent.mtt.base.stat.StatManager;
import com.tencent.mtt.external.novel.base.data.ChapterDataSource;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.base.stat.trace.StatEvent;

import java.util.LinkedHashMap;

/**
 * One statistics record (code, source, key/values and a step trace). report() hands it to the stat
 * manager it was made with.
 */
public class NovelStatLogger {
    public final int code;
    public final String source;
    public final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
    /**
     * Null until trace() is called; while it stays null, no steps entry is sent.
     */
    private StatEvent trace;
    /**
     * Set by the first report(String) or by cancel(); every later report(String) call changes
     * nothing.
     */
    private boolean done;
    private final StatManager statManager;

    public NovelStatLogger(StatManager statManager, int code, String source) {
        this(statManager, code, source, false);
    }

    public NovelStatLogger(StatManager statManager, int code, String source, boolean direct) {
        this.code = code;
        this.source = source;
        this.statManager = statManager;
    }

    public NovelStatLogger put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    /** The record's data and its type; null data adds nothing. */
    public NovelStatLogger setData(Object data, int type) {
        return data == null ? this : put("data", data).put("data_type", type);
    }

    public String getValue(String key) {
        Object v = values.get(key);
        return v == null ? null : String.valueOf(v);
    }

    public NovelStatLogger book(String bookId, int serialId, int cpId) {
        return put("book_id", bookId).put("serial_id", serialId).put("cp_id", cpId);
    }

    public NovelStatLogger chapter(Integer serialId, ChapterDataSource source) {
        put("serial_id", serialId);
        // The chapter_id lookup needs book_id to be put already (by book or report(bookId,
        // serialId)), so call one of those first; otherwise only serial_id is recorded.
        if (source != null && serialId != null && values.get("book_id") != null) {
            ChapterInfo info = source.getChapterInfo(String.valueOf(values.get("book_id")), serialId.intValue());
            if (info != null) put("chapter_id", info.chapterId);
        }
        return this;
    }

    /**
     * code and detail write the same error_code and error_detail keys as error(), so the last call
     * wins.
     */
    public NovelStatLogger code(String c) { return put("error_code", c); }
    public NovelStatLogger subCode(String c) { return put("sub_code", c); }
    public NovelStatLogger detail(String d) { return put("error_detail", d); }
    public NovelStatLogger message(String m) { return put("message", m); }
    public NovelStatLogger setExtraInfo(String m) { return put("extra", m); }
    public NovelStatLogger withResult(String r) { return put("result", r); }
    public NovelStatLogger setAction(Object a) { return put("action", a); }

    /**
     * For example, putDetail("k", "404", "x") stores "404:x"; a null part shows as "null".
     */
    public NovelStatLogger putDetail(String key, String code, String detail) {
        return put(key, code + ":" + detail);
    }

    public NovelStatLogger error(int type, Integer errorCode, String request) {
        // The type is stored as text, so error(2, 1013, req) gives error_code "2" and ret_code
        // 1013.
        return put("error_code", String.valueOf(type)).put("ret_code", errorCode).put("error_detail", request);
    }

    public NovelStatLogger logPriceMismatch(int serialId, ChapterDataSource source) {
        return put("price_mismatch", serialId);
    }

    public StatEvent trace() {
        if (trace == null) trace = new StatEvent(code + ":" + source);
        return trace;
    }

    /** Opens the record with a book and serial (pay flow form). */
    public NovelStatLogger report(String bookId, int serialId) {
        // Only stores book_id and serial_id; sending happens in report(String).
        return put("book_id", bookId).put("serial_id", serialId);
    }

    public NovelStatLogger report(String result) {
        if (!done) {
            done = true;
            put("result", result);
            // With no stat manager the record is still marked done, so it is dropped rather than
            // sent later.
            if (statManager != null) {
                // The event is named from the code, so code 7 gives "novel_7"; values become text
                // through String.valueOf, after the source and in map order.
                statManager.statWithBeacon("novel_" + code, NovelStatEvent.toStrings(source, values,
                        trace == null ? null : trace.steps));
            }
        }
        return this;
    }

    public void cancel() {
        done = true;
    }
}
