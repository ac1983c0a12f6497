/*
 * Keeps one EPUB file per book at a fixed path and delivers it to registered listeners. A download
 * checks for the file and fetches it on an IO thread only when missing, then reports on the main
 * thread to a snapshot of the listeners. A successful fetch is written to a temporary file and
 * renamed, so a file at the final path is complete.
 */
package com.tencent.mtt.external.novel.base.engine;

import android.os.Handler;
import android.os.Looper;

import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.external.novel.engine.NovelDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * EPUB copies of books. A book's EPUB lives at files/novel_epub/<bookId>.epub; a download fetches it from the
 * server through the request layer when it is not there yet, then reports to the listeners: onEpubDownload,
 * then onEpubProcessFinish(path, true, 1), or status 0 when no copy can be had.
 */
public class NovelEpubHelper {
    public interface EpubListener {
        void onEpubProcessFinish(String bookFilePath, boolean bDocxml, int status);

        void onEpubDownload(String bookFilePath);
    }

    /**
     * Guarded by this object's lock; null and duplicate listeners are never added.
     */
    private final ArrayList<EpubListener> listeners = new ArrayList<EpubListener>();

    public synchronized void addEpubListener(EpubListener l) {
        if (l != null && !listeners.contains(l)) listeners.add(l);
    }

    public synchronized void removeEpubListener(EpubListener l) {
        listeners.remove(l);
    }

    public File getEpubFile(String bookId) {
        return new File(new File(ContextHolder.getAppContext().getFilesDir(), "novel_epub"), bookId + ".epub");
    }

    /**
     * Only bookId decides the file; the result reaches every registered listener, not just the
     * caller.
     */
    public void startEpubDownload(final String bookId, String url, int source, int from, boolean notify, Object container, int openMode) {
        final File f = getEpubFile(bookId);
        BrowserExecutorSupplier.forIoTasks().execute(new Runnable() {
            @Override
            public void run() {
                // An existing file counts as success and is not fetched again; the check and the
                // fetch both run off the main thread.
                final boolean ok = f.isFile() || fetch(bookId, f);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ArrayList<EpubListener> copy;
                        // A copy taken under the lock lets a listener remove itself during its
                        // callback without breaking the loop.
                        synchronized (NovelEpubHelper.this) {
                            copy = new ArrayList<EpubListener>(listeners);
                        }
                        for (EpubListener l : copy) {
                            // On failure listeners get only onEpubProcessFinish, with false and
                            // status 0.
                            if (ok) l.onEpubDownload(f.getAbsolutePath());
                            l.onEpubProcessFinish(f.getAbsolutePath(), ok, ok ? 1 : 0);
                        }
                    }
                });
            }
        });
    }

    /**
     * Returns false when the server sends no data, the write fails or the rename fails.
     */
    boolean fetch(String bookId, File f) {
        byte[] data = NovelDataManager.getInstance().messageSender.fetchEpub(bookId);
        if (data == null) return false;
        // Writing to a .tmp sibling first keeps a partial file from sitting at the final path,
        // where startEpubDownload would take it as present.
        File tmp = new File(f.getPath() + ".tmp");
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(tmp)) {
            out.write(data);
        } catch (IOException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(f);
    }
}
