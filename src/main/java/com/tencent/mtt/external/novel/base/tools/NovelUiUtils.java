package com.tencent.mtt.external.novel.base.tools;

import android.graphics.Paint;
import android.graphics.Point;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;

/** Sizes shared by the shelf views. */
public final class NovelUiUtils {
    private NovelUiUtils() {
    }

    /** Height of the given number of text lines at textSize px, with the line spacing resource between them. */
    public static int getTextHeight(int lineSpacingRes, int textSize, int lines) {
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        Paint.FontMetricsInt fm = paint.getFontMetricsInt();
        int lineHeight = fm.bottom - fm.top;
        int spacing = lines > 1 ? ResourceUtils.getDimensionPixelSize(lineSpacingRes) : 0;
        return lineHeight * lines + spacing * Math.max(0, lines - 1);
    }

    /** Width and height of the tag drawn on a cover's top-right corner. */
    public static Point getTopRightIconSize() {
        int size = ResourceUtils.getDimensionPixelSize(R.dimen.shelf_top_right_icon_size);
        return new Point(size, size);
    }
}
