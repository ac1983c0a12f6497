package com.tencent.mtt.external.novel.base.core;

import com.tencent.mtt.external.novel.base.data.ChapterDataSource;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/** The pay side of the shared novel context (NovelContext and NovelContextBase extend it). */
public abstract class NovelPayContext {
    /** Discounts are given in 0..discountBase (percent); prices are scaled by discount / discountBase. */
    public int discountBase = 100;

    private final PayStore payStore = new PayStore();

    /** Asks the data source for a book's discount; the answer reaches the registered book-pay listeners. */
    public abstract ChapterDataSource getDiscountService();

    public PayStore getPayRecordStore() {
        return payStore;
    }

    public PayStore getPayInfoManager() {
        return payStore;
    }

    public PayStore payInfos() {
        return payStore;
    }

    /** Pay records and pay infos of each book, keyed by the record's bookId. */
    public static class PayStore {
        private final Map<String, Object> records = new HashMap<String, Object>();

        public synchronized void savePayRecord(Object record) {
            String id = bookIdOf(record);
            if (id != null) {
                records.put(id, record);
            }
        }

        public void savePayInfos(Collection<?> infos) {
            for (Object info : infos) {
                savePayRecord(info);
            }
        }

        @SuppressWarnings("unchecked")
        public synchronized <T> T getPayInfo(String bookId) {
            return bookId == null ? null : (T) records.get(bookId);
        }

        static String bookIdOf(Object record) {
            if (record == null) {
                return null;
            }
            try {
                Object id = record.getClass().getField("bookId").get(record);
                return id == null ? null : String.valueOf(id);
            } catch (Exception e) {
                return null;
            }
        }
    }
}
