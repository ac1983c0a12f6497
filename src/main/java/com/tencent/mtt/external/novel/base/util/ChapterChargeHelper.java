package com.tencent.mtt.external.novel.base.util;

import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

/** Whether a chapter must be paid for, from the book's own pay fields. */
public class ChapterChargeHelper {
    /** 0: free to read; otherwise the book's pay type (1/3 by chapter, 2 whole book). */
    public static int getChargeState(NovelInfo info, int serialId) {
        if (info == null || info.isLocal() || info.isFreeBook()) return 0;
        if (info.freeSerialNum != null && serialId < info.freeSerialNum) return 0;
        if (info.payType == 2 && info.payState != 0) return 0;
        return info.payType;
    }
}
