package com.tencent.mtt.external.novel.base.ui;

/** Receives the auto-read pointer: action 1 move (factor = elapsed / period), 2 reset, 3 start. */
public interface AutoPointerListener {
    void onPointerAction(int action, float factor, int count);
}
