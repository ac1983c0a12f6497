/*
 * The file check runs on an IO thread and the result is posted to the main looper.
 */
package com.tencent.mtt.external.novel.base.file;

import android.os.Handler;
import android.os.Looper;

import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.mtt.external.novel.base.data.BookFileUtils;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.io.File;

/** Finds a local book's file off the main thread and hands it back on the main thread (null if missing). */
public class BookFileLoader {
    public interface Callback {
        void onFileLoaded(File file);
    }

    public void loadBookFile(final NovelInfo info, final Callback callback) {
        BrowserExecutorSupplier.forIoTasks().execute(new Runnable() {
            @Override
            public void run() {
                File found = null;
                if (info != null) {
                    // An explicit non-empty filePath wins; otherwise the path comes from the book
                    // id.
                    String path = info.filePath != null && !info.filePath.isEmpty() ? info.filePath : BookFileUtils.getFilePath(info.bookId);
                    File f = path == null ? null : new File(path);
                    // Only an existing, readable regular file is returned; directories and
                    // unreadable files give null.
                    if (f != null && f.isFile() && f.canRead()) found = f;
                }
                final File result = found;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The callback runs even for a null info, receiving null; a null callback
                        // is skipped.
                        if (callback != null) callback.onFileLoaded(result);
                    }
                });
            }
        });
    }
}
