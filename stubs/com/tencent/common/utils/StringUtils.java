// Stand-in for the host browser's string helpers.
package com.tencent.common.utils;

import java.util.Locale;

public class StringUtils {
    public static boolean isStringEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isStringEqualsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    /** True if s holds a CJK ideograph. */
    public static boolean haveChineseChar(String s) {
        if (s == null) return false;
        for (int i = 0; i < s.length(); i++) {
            if (Character.UnicodeScript.of(s.codePointAt(i)) == Character.UnicodeScript.HAN) return true;
        }
        return false;
    }

    public static String getSizeString(long size) {
        return getSizeStringByPrecision(size, 2);
    }

    /** A byte count as B/KB/MB/GB with the given number of decimals, e.g. (1572864, 1) gives "1.5MB". */
    public static String getSizeStringByPrecision(long size, int precision) {
        String[] units = { "B", "KB", "MB", "GB", "TB" };
        double value = Math.max(0, size);
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        if (unit == 0) return (long) value + units[0];
        return String.format(Locale.US, "%." + Math.max(0, precision) + "f", value) + units[unit];
    }
}
