// Stand-in for the host's share/recharge request data (MidasPayInfo is the billing kind).
package com.tencent.mtt.browser.share;

public class ShareInfo {
    public int iconResId;
}
