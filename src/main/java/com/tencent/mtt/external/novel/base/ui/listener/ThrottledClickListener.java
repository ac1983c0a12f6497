package com.tencent.mtt.external.novel.base.ui.listener;

import android.os.SystemClock;
import android.view.View;

/** Passes a click on only if the previous one passed on is at least the given time ago. */
public class ThrottledClickListener implements View.OnClickListener {
    private final View.OnClickListener listener;
    private final long intervalMs;
    private long lastClick = -1;

    public ThrottledClickListener(View.OnClickListener listener, long intervalMs) {
        this.listener = listener;
        this.intervalMs = intervalMs;
    }

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClick >= 0 && now - lastClick < intervalMs) {
            return;
        }
        lastClick = now;
        if (listener != null) {
            listener.onClick(v);
        }
    }
}
