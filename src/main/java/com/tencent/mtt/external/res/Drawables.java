package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// Drawable resource ids of the plug-in, under the names the code uses.
public final class Drawables {
    private Drawables() {
    }

    public static final int novel_empty_state_icon = R.drawable.novel_empty_state_icon;
    public static final int novel_titlebar_icon = R.drawable.novel_titlebar_icon;
}
