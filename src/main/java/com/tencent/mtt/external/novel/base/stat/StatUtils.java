package com.tencent.mtt.external.novel.base.stat;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;

public class StatUtils {
    public static String join(Collection ids, boolean bracket) {
        return NovelUtils.joinIds(ids, bracket);
    }

    public static String getStackTraceString(Throwable e) {
        StringWriter w = new StringWriter();
        e.printStackTrace(new PrintWriter(w));
        return w.toString();
    }
}
