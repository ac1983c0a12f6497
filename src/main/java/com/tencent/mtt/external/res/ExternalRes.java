package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// String resource ids of the plug-in, under the names the code uses.
public final class ExternalRes {
    private ExternalRes() {
    }

    public static final int bookOpenHint = R.string.book_open_hint;
}
