package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// Drawable resource ids of the plug-in, under the names the code uses.
public final class ResDrawable {
    private ResDrawable() {
    }

    public static final int tab_bg_normal = R.drawable.tab_bg_normal;
    public static final int tab_bg_selected = R.drawable.tab_bg_selected;
}
