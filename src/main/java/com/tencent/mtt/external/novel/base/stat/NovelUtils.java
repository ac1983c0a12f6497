/*
 * Static helpers that turn id collections into comma-separated text, copy them into lists, or cut
 * strings to a length.
 */
package com.tencent.mtt.external.novel.base.stat;

import java.util.ArrayList;
import java.util.Collection;

/** Text helpers for stat records. */
public class NovelUtils {
    /** "3,4,5" (or "[3,4,5]" when bracketed); null gives "null". */
    public static String joinIds(Collection ids, boolean bracket) {
        if (ids == null) return "null";
        StringBuilder sb = new StringBuilder();
        for (Object id : ids) {
            if (sb.length() > 0) sb.append(',');
            sb.append(id);
        }
        // An empty collection gives empty text, or "[]" when bracketed.
        return bracket ? "[" + sb + "]" : sb.toString();
    }

    public static String joinStack(Collection ids) {
        return joinIds(ids, false);
    }

    public static ArrayList<Integer> toIdList(Collection<Integer> ids) {
        return ids == null ? null : new ArrayList<Integer>(ids);
    }

    public static String truncate(String s, int max) {
        // Keeps the first max characters, so "abcdef" with max 4 gives "abcd"; null or shorter
        // strings come back unchanged.
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }
}
