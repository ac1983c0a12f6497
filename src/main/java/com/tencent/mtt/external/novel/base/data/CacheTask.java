package com.tencent.mtt.external.novel.base.data;

import com.tencent.mtt.base.task.Task;

/** A background task over a book's offline cache. */
public abstract class CacheTask extends Task {
    /** What to check: type 3 the unread part (readSerialId..curSerialId), type 7 the whole book. */
    public static class Params {
        public final int type;
        public int readSerialId;
        public int curSerialId;
        public Integer fromType;

        public Params(int type) {
            this.type = type;
        }
    }
}
