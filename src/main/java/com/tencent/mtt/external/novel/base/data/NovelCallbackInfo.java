/*
 * Mutable holder for a download's state, filled field by field by its producer, with a short
 * string form for logging.
 */
package com.tencent.mtt.external.novel.base.data;

/** Download progress of a book (mode 1) or one saved chapter (mode 2). */
public class NovelCallbackInfo {
    public int mode;
    public String bookId;
    public int serialId;
    public boolean isDownloading;
    public int action;
    public int shelfCpId;
    public int totalSerialNum;
    public Object extra;
    public boolean isFinished;
    public boolean isUpdated;
    public int errorType;
    public int cacheState;
    /**
     * Boxed, so it can be null when no code was set, unlike errorType, which defaults to 0.
     */
    public Integer errorCode;
    public String contentPath;
    public long contentSize;

    @Override
    public String toString() {
        // Lists only mode, book, serial, action, the downloading and finished flags, and
        // errorType.
        return "NovelCallbackInfo[mode=" + mode + ",book=" + bookId + ",serial=" + serialId + ",action=" + action
                + ",downloading=" + isDownloading + ",finished=" + isFinished + ",error=" + errorType + "]";
    }
}
