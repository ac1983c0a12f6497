package com.tencent.mtt.external.novel.base.data;

/** The reader's display mode as the user last chose it (7 = flip mode). */
public class ReaderMode {
    private int mode = 0;

    public int getMode() {
        return mode;
    }
}
