// Stand-in for the host's date helpers.
package com.tencent.mtt.base.utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtils {
    /** time (ms since the epoch; 0 or less means now) formatted with pattern in the local zone. */
    public static String getDateString(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time > 0 ? time : System.currentTimeMillis()));
    }
}
