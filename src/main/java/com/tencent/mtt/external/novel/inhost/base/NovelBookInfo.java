package com.tencent.mtt.external.novel.inhost.base;

/** The book fields the JS bridge and snapshots pass around; NovelInfo is the full record built on it. */
public class NovelBookInfo {
    public String bookId = "";
    public String bookTitle = "";
    public String author = "";
    public int serialId;
    public String serialName = "";
    public int serialWordsNum;
    public int serialNum;
    // Same value as NovelInfo.copyRightCpId under the JS bridge's spelling.
    public int copyrightCpId;
    public int importSrcCpId;
    public int userCpId;
    public int offlineFlag;
    public int epubFlag;
    public int contentFlag;
    public long readTime;
    public int readChapterId;

    public int getSerialId() {
        return serialId;
    }

    public boolean isEpub() {
        return epubFlag != 0;
    }

    public boolean isCached() {
        return offlineFlag != 0;
    }
}
