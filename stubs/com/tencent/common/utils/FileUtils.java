// Stand-in for the host browser's file helpers.
package com.tencent.common.utils;

import java.io.File;

public class FileUtils {
    /** Bytes free for this app on the volume holding path (its nearest existing parent); 0 if none. */
    public static long getSdcardFreeSpace(String path) {
        File f = path == null ? null : new File(path);
        while (f != null && !f.exists()) f = f.getParentFile();
        return f == null ? 0 : f.getUsableSpace();
    }
}
