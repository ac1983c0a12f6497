package com.tencent.mtt.external.novel.base.tools;

import android.graphics.Point;

/** Layout offsets of the shelf rows. */
public final class ShelfLayoutHelper {
    private ShelfLayoutHelper() {
    }

    /** How far the top-right tag sticks out of the cover: half of it on each axis is outside. */
    public static Point getTopRightIconOffset() {
        return NovelUiUtils.getTopRightIconSize();
    }
}
