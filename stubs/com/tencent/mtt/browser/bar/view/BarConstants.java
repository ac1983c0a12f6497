// Stand-in for the host browser's bar constants.
package com.tencent.mtt.browser.bar.view;

import android.content.res.Resources;

public class BarConstants {
    /** Height of the browser's top (address) bar: 48dp. */
    public static int topBarHeight = (int) (48 * Resources.getSystem().getDisplayMetrics().density + 0.5f);
}
