// Stand-in for the host browser's SQLite helpers.
package com.tencent.common.utils;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

public class DBUtils {
    /** Opens an existing database read-write; null if the file is missing or cannot be opened. */
    public static SQLiteDatabase openDatabase(String path) {
        if (path == null || !new File(path).isFile()) return null;
        try {
            return SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static boolean existTable(SQLiteDatabase db, String table) {
        if (db == null || table == null) return false;
        Cursor c = null;
        try {
            c = db.rawQuery("SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", new String[] { table });
            return c.moveToFirst();
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (c != null) c.close();
        }
    }
}
