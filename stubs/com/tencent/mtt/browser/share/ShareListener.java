// Stand-in for the host's share/recharge result listener.
package com.tencent.mtt.browser.share;

public interface ShareListener {
    void onShareSuccess();

    void onShareFailed(int errCode);

    void onShareFallback();
}
