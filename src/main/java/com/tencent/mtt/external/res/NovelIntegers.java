package com.tencent.mtt.external.res;

import com.tencent.mtt.external.R;

// Integer resource ids of the plug-in, under the names the code uses.
public final class NovelIntegers {
    private NovelIntegers() {
    }

    public static final int login_from_novel = R.integer.novel_login_from_value;
}
