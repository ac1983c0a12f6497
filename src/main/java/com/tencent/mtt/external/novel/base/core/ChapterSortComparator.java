/*
 * Comparator for sorting chapter lists by serial id, with the direction fixed when it is built.
 */
package com.tencent.mtt.external.novel.base.core;

import com.tencent.mtt.external.novel.base.model.ChapterInfo;

import java.util.Comparator;

/** Orders chapters by serial id, ascending or descending. */
public class ChapterSortComparator implements Comparator<ChapterInfo> {
    private final boolean ascend;

    public ChapterSortComparator(boolean ascend) {
        this.ascend = ascend;
    }

    @Override
    public int compare(ChapterInfo a, ChapterInfo b) {
        int c = Integer.compare(a.serialId, b.serialId);
        // Example: ids 3 and 7 give -1, so descending returns 1 and 7 sorts first.
        return ascend ? c : -c;
    }
}
