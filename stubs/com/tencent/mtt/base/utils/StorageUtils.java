// Stand-in for the host's storage helpers.
package com.tencent.mtt.base.utils;

import android.content.Context;
import android.os.Environment;

import com.tencent.mtt.ContextHolder;

import java.io.File;

public class StorageUtils {
    /** The shared external storage when mounted, else the app's external files dir, else its files dir. */
    public static File getSdcardDir() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return Environment.getExternalStorageDirectory();
        }
        Context ctx = ContextHolder.getAppContext();
        if (ctx == null) return null;
        File ext = ctx.getExternalFilesDir(null);
        return ext != null ? ext : ctx.getFilesDir();
    }
}
