/*
 * Converts between comma-separated text and lists. Splitting trims each part and drops blank ones,
 * so " a, ,b " gives [a, b]; joining uses plain commas, and a null or empty list gives empty text.
 */
package com.tencent.mtt.external.novel.base.tools;

import java.util.ArrayList;
import java.util.List;

/** Comma-joined lists of ids. */
public class ListStringUtils {
    public static ArrayList<String> splitToList(String s) {
        ArrayList<String> list = new ArrayList<String>();
        if (s == null) return list;
        for (String part : s.split(",")) {
            String t = part.trim();
            if (!t.isEmpty()) list.add(t);
        }
        return list;
    }

    public static String joinToString(List<?> list) {
        StringBuilder sb = new StringBuilder();
        if (list == null) return "";
        for (Object o : list) {
            if (sb.length() > 0) sb.append(',');
            sb.append(o);
        }
        return sb.toString();
    }
}
