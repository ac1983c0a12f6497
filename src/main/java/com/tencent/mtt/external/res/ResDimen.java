package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// Dimension resource ids of the plug-in, under the names the code uses.
public final class ResDimen {
    private ResDimen() {
    }

    public static final int tab_text_size = R.dimen.tab_text_size;
}
