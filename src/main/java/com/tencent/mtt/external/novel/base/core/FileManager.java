package com.tencent.mtt.external.novel.base.core;

import com.tencent.mtt.ContextHolder;

import java.io.File;

/** The plug-in's folders: a temp folder whose numbered sub-folders are per-book caches. */
public class FileManager {

    public FileManager(NovelContextBase context) {
    }

    public File getRootDir() {
        File dir = new File(ContextHolder.getAppContext().getFilesDir(), "novel");
        dir.mkdirs();
        return dir;
    }

    public File getTmpDir() {
        File dir = new File(getRootDir(), "tmp");
        return dir.isDirectory() || dir.mkdirs() ? dir : null;
    }

    /** The cache folder of one book: temp folder / bookId (a local book, whose id is its path, by hash). */
    public File getBookDir(String bookId) {
        File tmp = getTmpDir();
        if (tmp == null || bookId == null) {
            return null;
        }
        return new File(tmp, bookId.matches("\\d+") ? bookId : "local_" + Integer.toHexString(bookId.hashCode()));
    }

    /** Deletes the loose temp files; per-book cache folders are left for their owners. */
    public void clearTmpDir() {
        File tmp = getTmpDir();
        File[] files = tmp == null ? null : tmp.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile()) {
                    f.delete();
                }
            }
        }
    }

    /** Deletes a file or a folder with everything in it. */
    public static boolean deleteAll(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                deleteAll(c);
            }
        }
        return f.delete() || !f.exists();
    }
}
