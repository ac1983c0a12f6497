/*
 * A process-wide singleton holding the current book fields, which callers set directly, and a
 * rolling list of steps. recordStep turns those fields into one pipe-separated line; at 500 lines
 * it drops the oldest first, so only the newest 500 are kept.
 */
package com.tencent.mtt.external.novel.base.stat;

import java.util.ArrayList;

/** Pay/read funnel steps with the current book context; kept in memory, sent nowhere. */
public class NovelStatistics {
    private static NovelStatistics instance;
    public final ArrayList<String> steps = new ArrayList<String>();
    public String bookId;
    public int serialNum;
    public int price;
    public int priceType;
    public int retCode;
    public int chapterCount;

    public static synchronized NovelStatistics getInstance() {
        if (instance == null) instance = new NovelStatistics();
        return instance;
    }

    public synchronized void recordStep(int step) {
        if (steps.size() >= 500) steps.remove(0);
        steps.add(step + "|" + bookId + "|" + serialNum + "|" + price + "|" + priceType + "|" + retCode + "|" + chapterCount);
    }
}
