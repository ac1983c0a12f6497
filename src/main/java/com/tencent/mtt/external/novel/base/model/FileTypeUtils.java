/*
 * Finds a path's lower-case extension and tests it against the reader's three book formats.
 */
package com.tencent.mtt.external.novel.base.model;

import java.util.Locale;

/** File extensions of the local books the reader opens. */
public class FileTypeUtils {
    public static String getExtension(String path) {
        if (path == null) return "";
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        int dot = path.lastIndexOf('.');
        // A dot before the last slash or backslash belongs to a folder, so "x.d/book" gives "" and
        // "a/B.TXT" gives "txt".
        return dot > slash ? path.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    public static boolean isSupportedType(String extension) {
        return "txt".equalsIgnoreCase(extension) || "pdf".equalsIgnoreCase(extension) || "epub".equalsIgnoreCase(extension);
    }
}
