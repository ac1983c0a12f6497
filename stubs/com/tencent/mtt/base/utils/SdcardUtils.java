// Stand-in for the host's sdcard helpers.
package com.tencent.mtt.base.utils;

import android.content.Context;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.tencent.mtt.ContextHolder;

import java.io.File;

public class SdcardUtils {
    /** True when shared storage is mounted or the app's external files dir is writable. */
    public static boolean hasSdcard() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return true;
        Context ctx = ContextHolder.getAppContext();
        File dir = ctx == null ? null : ctx.getExternalFilesDir(null);
        return dir != null && (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** The root of the storage holding path (the longest known root that contains it), or null. */
    public static String getStorageRoot(String path) {
        if (path == null) return null;
        String best = null;
        for (File root : roots()) {
            if (root == null) continue;
            String r = root.getAbsolutePath();
            if ((path.equals(r) || path.startsWith(r + "/")) && (best == null || r.length() > best.length())) best = r;
        }
        return best;
    }

    /** The user-visible name of the storage volume at root, or null when the system does not know it. */
    public static String getStorageName(String root) {
        Context ctx = ContextHolder.getAppContext();
        if (ctx == null || root == null) return null;
        StorageManager sm = (StorageManager) ctx.getSystemService(Context.STORAGE_SERVICE);
        StorageVolume volume = sm == null ? null : sm.getStorageVolume(new File(root));
        return volume == null ? null : volume.getDescription(ctx);
    }

    private static File[] roots() {
        Context ctx = ContextHolder.getAppContext();
        File[] ext = ctx == null ? new File[0] : ctx.getExternalFilesDirs(null);
        File[] all = new File[ext.length + 2];
        all[0] = Environment.getExternalStorageDirectory();
        all[1] = ctx == null ? null : ctx.getDataDir();
        for (int i = 0; i < ext.length; i++) {
            // ".../Android/data/<pkg>/files" lives under the volume root four levels up.
            File f = ext[i];
            for (int up = 0; up < 4 && f != null; up++) f = f.getParentFile();
            all[i + 2] = f;
        }
        return all;
    }
}
