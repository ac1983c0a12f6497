package com.tencent.mtt.external.novel.base.offline;

/** A book's offline download: status 0 not downloaded, 1 downloading, 2 paused, 3 done. */
public class OfflineTask {
    public String bookId;
    public int status;
}
