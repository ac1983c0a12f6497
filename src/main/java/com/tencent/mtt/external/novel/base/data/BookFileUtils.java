package com.tencent.mtt.external.novel.base.data;

import com.tencent.mtt.external.novel.base.model.FileTypeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/** Local book files. A local book's id is its file path; online book ids are server ids (digits). */
public class BookFileUtils {
    public static boolean isLocalBook(String bookId) {
        return bookId != null && (bookId.startsWith("/") || bookId.startsWith("file://"));
    }

    public static String getFilePath(String bookId) {
        return bookId != null && bookId.startsWith("file://") ? bookId.substring(7) : bookId;
    }

    /** 0 online, 1 text, 2 pdf, 3 comic (cbz, zip, epub). */
    public static int getFileType(String bookId) {
        if (!isLocalBook(bookId)) return 0;
        String ext = FileTypeUtils.getExtension(bookId);
        if ("pdf".equals(ext)) return 2;
        if ("cbz".equals(ext) || "zip".equals(ext) || "epub".equals(ext)) return 3;
        return 1;
    }

    /** True when the file exists; its length goes to size[0]. */
    public static boolean getFileSize(String path, long[] size) {
        if (path == null) return false;
        File f = new File(getFilePath(path));
        if (!f.isFile()) return false;
        if (size != null && size.length > 0) size[0] = f.length();
        return true;
    }

    /** The whole file. */
    public static byte[] readBytes(File file) throws IOException {
        byte[] data = new byte[(int) file.length()];
        FileInputStream in = new FileInputStream(file);
        try {
            int n = 0;
            while (n < data.length) {
                int r = in.read(data, n, data.length - n);
                if (r < 0) break;
                n += r;
            }
        } finally {
            in.close();
        }
        return data;
    }
}
