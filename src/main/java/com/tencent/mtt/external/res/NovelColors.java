package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// Colour resource ids of the plug-in, under the names the code uses.
public final class NovelColors {
    private NovelColors() {
    }

    public static final int dialogBackgroundColor = R.color.novel_loading_bg;
    public static final int dialogTextColor = R.color.novel_loading_fg;
}
