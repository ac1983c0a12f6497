package com.tencent.mtt.external.novel.base.stat;

import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** A per-book offline-cache event; report() records it in the local log {@link #REPORTED} only. */
public class NovelStatEvent {
    public static final List<String> REPORTED = new ArrayList<String>();
    public final String bookId;
    public final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();

    public NovelStatEvent(NovelInfo info) {
        this(info == null ? null : info.bookId);
        if (info != null) values.put("cp", info.copyRightCpId);
    }

    public NovelStatEvent(String bookId) {
        this.bookId = bookId;
    }

    public NovelStatEvent step(Integer step) { values.put("step", step); return this; }
    public NovelStatEvent errorStep(int step) { values.put("error_step", step); return this; }
    public NovelStatEvent reason(String reason) { values.put("reason", reason); return this; }
    public NovelStatEvent detail(String detail) { values.put("detail", detail); return this; }

    public NovelStatEvent extra(String key, Object value, boolean replace) {
        if (replace || !values.containsKey(key)) values.put(key, value);
        return this;
    }

    /** Adds to a counter kept per book and key. */
    public NovelStatEvent count(String key, Object value) {
        Object old = values.get(key);
        values.put(key, (old instanceof Integer ? (Integer) old : 0) + 1);
        if (value != null) values.put(key + "_v", value);
        return report("count");
    }

    public NovelStatEvent report(String result) {
        synchronized (REPORTED) {
            if (REPORTED.size() >= 500) REPORTED.remove(0);
            REPORTED.add(bookId + "|" + result + "|" + values);
        }
        return this;
    }

    /** Storage state text for a failure record: the cache dir and whether it can be written. */
    public static String storageInfo(Object host) {
        if (host instanceof com.tencent.mtt.external.novel.base.data.ChapterDataSource.Host) {
            File dir = ((com.tencent.mtt.external.novel.base.data.ChapterDataSource.Host) host).storage.getCacheDir();
            return dir + "," + (dir != null && dir.canWrite());
        }
        return String.valueOf(host);
    }
}
