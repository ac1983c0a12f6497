package com.tencent.mtt.external.novel.base.data;

import java.util.HashMap;

/**
 * The last read position per account and book (with the device that read it). A chapter may be
 * opened unless the latest record of the account's book was made on another device.
 */
public class ReadRecordManager {
    private static ReadRecordManager instance;
    private final HashMap<String, Object[]> records = new HashMap<String, Object[]>();

    public static synchronized ReadRecordManager getInstance() {
        if (instance == null) instance = new ReadRecordManager();
        return instance;
    }

    public synchronized void recordRead(String bookId, int serialId, int sourceType, int length, int wordPos,
                                        String accountId, String deviceTag) {
        records.put(accountId + "|" + bookId, new Object[]{serialId, wordPos, deviceTag});
    }

    public synchronized boolean canOpenChapter(String bookId, int serialId, int sourceType, int length, int wordPos,
                                               String accountId, String deviceTag) {
        Object[] r = records.get(accountId + "|" + bookId);
        return r == null || r[2] == null || r[2].equals(deviceTag);
    }
}
