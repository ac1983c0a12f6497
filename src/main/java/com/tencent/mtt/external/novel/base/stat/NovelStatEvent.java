package com.tencent.mtt.external.novel.base.stat;

import com.tencent.mtt.base.stat.StatManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/** A per-book offline-cache event; report() hands it to the host's stat manager. */
public class NovelStatEvent {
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
        Map<String, String> record = toStrings(bookId, values, null);
        record.put("result", result);
        StatManager.getInstance().statWithBeacon("novel_cache", record);
        return this;
    }

    /** A record as the stat manager takes it: its source, its values and its step trace as text. */
    static Map<String, String> toStrings(String source, Map<String, Object> values, Object steps) {
        LinkedHashMap<String, String> record = new LinkedHashMap<String, String>();
        record.put("source", source);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            record.put(e.getKey(), String.valueOf(e.getValue()));
        }
        if (steps != null) {
            record.put("steps", String.valueOf(steps));
        }
        return record;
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
