package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// Integer resource ids of the plug-in, under the names the code uses.
public final class Integers {
    private Integers() {
    }

    public static final int login_window_int_value = R.integer.novel_login_from_value;
}
