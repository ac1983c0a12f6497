package com.tencent.mtt.external.novel.inhost.base;

import android.text.TextUtils;

import com.tencent.mtt.external.novel.base.data.BookFileUtils;

import java.util.Stack;

/** A book as the shelf, the reader and the server replies know it. Online ids are digits; a local book's id is its file path. */
public class NovelInfo extends NovelBookInfo {
    public String bookName = "";
    public String filePath = "";
    public String sourceUrl = "";
    public int bookType;
    public int itemType;
    // The copyright CP id; "copyright" is the content page's name for the same value (0 = free web book).
    public int copyRightCpId;
    public int copyright;
    public int shelfCpId;
    public int shelfType;
    public int shelfState;
    public int sourceCpId;
    public int payChannel;
    public int cpBookId;
    public Integer wxBookId;
    public Integer wxSerialId;
    // serialNum (in NovelBookInfo) is the number of chapters; chapterCount is other callers' name for it.
    public int chapterCount;
    public int localChapterCount;
    public int cacheSerialNum;
    public int serialStatus;
    public int serialState;
    public int updateFlag;
    public String updateInfo = "";
    public int lastSerialUuid;
    public String lastSerialName = "";
    public long lastSerialTime;
    public int latestChapterId;
    public String latestChapterName = "";
    public int latestChapterSerial;
    public int latestSerialId;
    public String latestChapter = "";
    public String currentChapterName = "";
    public String readChapterName = "";
    public int readWords;
    public int readOffset;
    public int readPosition;
    public int readProgress;
    public int currentPage;
    public int sourceId;
    public int payType;
    public int payState;
    public int autoBuy;
    public int autoPayFlag;
    public int payedCount;
    public Long price;
    public Long bookPrice;
    public Long chapterPrice;
    public Long freeSerialNum;
    public Long buyBaseline;
    public Stack<Integer> cacheStack;
    // Chapter being shown (browsed) and chapter last committed as read (0: not started).
    public int curSerialId = 1;
    public int readSerialId;
    public int savedReadIndex = -1;

    public NovelInfo() {
    }

    public NovelInfo(int itemType) {
        this.itemType = itemType;
    }

    public NovelInfo(String bookId, int cpId) {
        this.bookId = bookId;
        this.importSrcCpId = cpId;
        this.shelfCpId = cpId;
    }

    public static boolean isLocalBook(String bookId) {
        return BookFileUtils.isLocalBook(bookId);
    }

    public static boolean isFileBook(String bookId) {
        return BookFileUtils.isLocalBook(bookId);
    }

    public static boolean isValidBookId(String bookId) {
        return !TextUtils.isEmpty(bookId) && !isLocalBook(bookId);
    }

    /** Books with no community (local books and ids that are not server ids). */
    public static boolean isExcludedBookId(String bookId) {
        return TextUtils.isEmpty(bookId) || isLocalBook(bookId) || !TextUtils.isDigitsOnly(bookId);
    }

    public boolean isLocalBook() {
        return isLocalBook(bookId);
    }

    public boolean isLocal() {
        return isLocalBook(bookId);
    }

    public boolean isComic() {
        return bookType == 3 || BookFileUtils.getFileType(bookId) == 3;
    }

    public boolean isWebBook() {
        return getCopyright() == 0 && !isLocal();
    }

    public boolean isFreeBook() {
        return payType == 0 && !(bookPrice != null && bookPrice > 0) && !(chapterPrice != null && chapterPrice > 0);
    }

    /** A whole-file (EPUB) book: its chapter list holds only the chapters the file has (marked payed). */
    public boolean isShowAll() {
        return epubFlag != 0;
    }

    public boolean isContentReady() {
        return getChapterTotal() > 0;
    }

    /** 1 or 3: paid by chapter, 2: whole book, 0: free. */
    public int getPayMode() {
        return payType;
    }

    public boolean hasPayType(int type) {
        return payType == type;
    }

    public boolean supportsPayType(int type) {
        if (type == 2) return payType == 2;
        return (type == 1 || type == 3) && (payType == 1 || payType == 3);
    }

    public int getCopyright() {
        return copyRightCpId != 0 ? copyRightCpId : copyright != 0 ? copyright : copyrightCpId;
    }

    @Override
    public int getSerialId() {
        return getReadSerialId();
    }

    @Override
    public boolean isCached() {
        return super.isCached() || cacheSerialNum > 0;
    }

    public int getChapterTotal() {
        return Math.max(serialNum, chapterCount);
    }

    public int getCurSerialId() {
        return curSerialId;
    }

    public int getCurrentSerialId() {
        return curSerialId;
    }

    /** The reader has reached this chapter (or PDF page): it becomes current and read. */
    public void setCurSerialId(int serialId) {
        curSerialId = serialId;
        readSerialId = serialId;
    }

    public int getReadSerialId() {
        return Math.max(1, readSerialId);
    }

    public int getReadChapter() {
        return readSerialId;
    }

    public int getSavedReadIndex() {
        return savedReadIndex;
    }

    public void setSavedReadIndex(int index) {
        savedReadIndex = index;
    }

    /** Browses to the previous chapter; it is committed when it opens. */
    public void moveToPrev() {
        if (curSerialId > 1) curSerialId--;
    }

    public void moveToNext() {
        int total = getChapterTotal();
        if (total <= 0 || curSerialId < total) curSerialId++;
    }

    public void copyFrom(NovelInfo o) {
        if (o == null || o == this) return;
        for (java.lang.reflect.Field f : NovelInfo.class.getFields()) {
            if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
            try {
                f.set(this, f.get(o));
            } catch (IllegalAccessException e) {
                // fields are public
            }
        }
        syncNames();
        if (o.cacheStack != null) {
            cacheStack = new Stack<Integer>();
            cacheStack.addAll(o.cacheStack);
        }
    }

    /** Gives the other callers' names of the copyright id, chapter count and latest chapter the values of copyRightCpId, serialNum and lastSerialName. */
    public NovelInfo syncNames() {
        if (copyRightCpId == 0) copyRightCpId = getCopyright();
        copyright = copyRightCpId;
        copyrightCpId = copyRightCpId;
        if (serialNum == 0) serialNum = getChapterTotal();
        if (chapterCount == 0) chapterCount = serialNum;
        // the shelf row shows the latest chapter as latestChapter
        if (!TextUtils.isEmpty(lastSerialName)) latestChapter = lastSerialName;
        return this;
    }

    @Override
    public String toString() {
        return "NovelInfo{" + bookId + "," + bookName + ",serialNum=" + serialNum + ",read=" + readSerialId + ",cp=" + getCopyright() + "}";
    }
}
