// Stand-in for the host's browsing history: keeps the records it is given, newest first.
package com.tencent.mtt.browser.history;

import java.util.ArrayList;
import java.util.List;

public class HistoryManager {
    public static class Record {
        public final String title;
        public final String url;
        public final int type;
        public final long time;

        Record(String title, String url, int type, long time) {
            this.title = title;
            this.url = url;
            this.type = type;
            this.time = time;
        }
    }

    private static HistoryManager sInstance;
    private final ArrayList<Record> records = new ArrayList<Record>();

    public static synchronized HistoryManager getInstance() {
        if (sInstance == null) sInstance = new HistoryManager();
        return sInstance;
    }

    public synchronized void addRecord(String title, String url, int type) {
        records.add(0, new Record(title, url, type, System.currentTimeMillis()));
    }

    public synchronized List<Record> getRecords() {
        return new ArrayList<Record>(records);
    }
}
