package com.tencent.mtt.external.novel.shelf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.utils.DeviceUtils;

/** Draws the reader menu of a novel window as the host's toolbar preview. */
public class ToolbarSnapshotHelper {
    /** A null bmp only fills rect with the preview size (device width by the menu's height). */
    public static void drawSnapshot(Bundle bundle, Bitmap bmp, Rect rect) {
        ReaderMenu menu = new ReaderMenu(ContextHolder.getAppContext(), null);
        if (bundle != null) {
            menu.update(bundle.getInt("book_serial_id"), bundle.getInt("book_serial_num"), false, false);
        }
        int width = DeviceUtils.getWidth();
        menu.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = menu.getMeasuredHeight();
        if (bmp == null) {
            rect.set(0, 0, width, height);
            return;
        }
        menu.layout(0, 0, width, height);
        menu.draw(new Canvas(bmp));
    }
}
