package com.tencent.mtt.external.novel.base.offline;

import android.graphics.Paint;

/** An offline task with its progress, as the shelf items show it. */
public class NovelOfflineTask extends OfflineTask {
    /** Chapters cached so far and the book's chapter count when the task was read. */
    public int cachedCount;
    public int totalCount;

    /** 0..100 of the given total (the task's own total when total is not positive). */
    public int getProgress(int total) {
        int t = total > 0 ? total : totalCount;
        if (status == 3) return 100;
        return t <= 0 ? 0 : Math.max(0, Math.min(100, cachedCount * 100 / t));
    }

    /** "42%" while downloading or paused, "" otherwise. */
    public String getProgressText(int total) {
        return status == 1 || status == 2 ? getProgress(total) + "%" : "";
    }

    /** Width of the widest progress label ("100%") at the given text size. */
    public static int measureProgressWidth(int textSize) {
        Paint p = new Paint();
        p.setTextSize(textSize);
        return (int) Math.ceil(p.measureText("100%"));
    }
}
