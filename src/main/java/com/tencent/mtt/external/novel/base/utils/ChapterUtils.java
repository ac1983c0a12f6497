package com.tencent.mtt.external.novel.base.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/** Chapter id lists and prefetch sizes. */
public class ChapterUtils {
    /** Sorted, comma-joined serial ids ("1,2,5"). */
    public static String encodeChapters(Collection<Integer> ids) {
        if (ids == null) return "";
        ArrayList<Integer> sorted = new ArrayList<Integer>(ids);
        sorted.remove(null);
        Collections.sort(sorted);
        StringBuilder sb = new StringBuilder();
        for (Integer i : sorted) {
            if (sb.length() > 0) sb.append(',');
            sb.append(i);
        }
        return sb.toString();
    }

    /** Chapters to fetch ahead of the reader: mode 0 off, 1 a few, 2 more, 3 and up many. */
    public static int getPrefetchCount(int prefetchMode) {
        if (prefetchMode <= 0) return 0;
        if (prefetchMode == 1) return 5;
        if (prefetchMode == 2) return 10;
        return 20;
    }
}
