/*
 * Builds a NovelInfo from one cursor row by reflection. For each name in COLUMNS, a column of that
 * name that is present and not null is copied into the public NovelInfo field of the same name, as
 * String, int, long or Long. syncNames then gives the field aliases the loaded values.
 */
package com.tencent.mtt.external.novel.inhost.db;

import android.database.Cursor;

import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.lang.reflect.Field;

/** Shelf rows of tb_bookinfo (default_user.db) to NovelInfo; the columns are NovelInfo field names. */
public class NovelInfoMapper {
    public static final String TABLE = "tb_bookinfo";
    /**
     * Drives the loop and must spell NovelInfo field names exactly; a name with no matching field,
     * or a field of another type, is skipped silently.
     */
    public static final String[] COLUMNS = {
            "bookId", "bookName", "bookTitle", "author", "filePath", "sourceUrl",
            "bookType", "copyRightCpId", "shelfCpId", "shelfType", "shelfState", "sourceCpId",
            "importSrcCpId", "userCpId", "payChannel", "cpBookId", "serialNum", "chapterCount",
            "cacheSerialNum", "serialStatus", "updateFlag", "updateInfo", "lastSerialUuid", "lastSerialName",
            "lastSerialTime", "latestChapterId", "latestChapterName", "latestChapterSerial", "readChapterName", "readWords",
            "readOffset", "readPosition", "readProgress", "currentPage", "curSerialId", "readSerialId",
            "readTime", "payType", "payState", "autoBuy", "autoPayFlag", "payedCount",
            "bookPrice", "chapterPrice", "freeSerialNum", "buyBaseline", "offlineFlag", "epubFlag" };

    public static NovelInfo fromCursor(Cursor c) {
        NovelInfo info = new NovelInfo();
        for (String name : COLUMNS) {
            int i = c.getColumnIndex(name);
            // A missing or NULL column leaves the field's default, such as "" for strings and null
            // for the Long prices.
            if (i < 0 || c.isNull(i)) continue;
            try {
                Field f = NovelInfo.class.getField(name);
                Class<?> t = f.getType();
                if (t == String.class) f.set(info, c.getString(i));
                else if (t == int.class) f.setInt(info, c.getInt(i));
                else if (t == long.class) f.setLong(info, c.getLong(i));
                else if (t == Long.class) f.set(info, c.getLong(i));
            } catch (Exception e) {
                // column without a field of a known type
            }
        }
        return info.syncNames();
    }
}
