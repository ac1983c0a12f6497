// Stand-in for the host browser's native-page dimensions.
package com.tencent.mtt.base.nativepage;

import android.content.res.Resources;

public class PageDimens {
    /** The host's title bar: 48dp. */
    public static int titleBarHeight = (int) (48 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
}
