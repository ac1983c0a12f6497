package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// Colour resource ids of the plug-in, under the names the code uses.
public final class ResColor {
    private ResColor() {
    }

    public static final int tab_text_color = R.color.tab_text_color;
}
