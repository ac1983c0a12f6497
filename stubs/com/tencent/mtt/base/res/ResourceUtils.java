// Stand-in for the host's resource helper: reads resources through the held application context.
package com.tencent.mtt.base.res;

import android.content.res.Resources;
import android.util.TypedValue;

import com.tencent.mtt.ContextHolder;

public class ResourceUtils {
    protected static Resources res() {
        return ContextHolder.getAppContext().getResources();
    }

    public static String getString(int id) {
        return res().getString(id);
    }

    public static String getFormattedString(int id, Object... args) {
        return res().getString(id, args);
    }

    public static int getColor(int id) {
        return res().getColor(id, null);
    }

    public static int getInteger(int id) {
        return res().getInteger(id);
    }

    public static float getDimension(int id) {
        return res().getDimension(id);
    }

    public static int getDimensionPixelSize(int id) {
        return res().getDimensionPixelSize(id);
    }

    public static int getDimensionPixelOffset(int id) {
        return res().getDimensionPixelOffset(id);
    }

    /** A text size given in sp, in pixels. */
    public static int getTextSize(int sp) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, res().getDisplayMetrics()));
    }
}
