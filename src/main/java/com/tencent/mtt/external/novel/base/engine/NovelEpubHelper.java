package com.tencent.mtt.external.novel.base.engine;

import android.os.Handler;
import android.os.Looper;

import com.tencent.mtt.ContextHolder;

import java.io.File;
import java.util.ArrayList;

/**
 * EPUB copies of books. A book's EPUB lives at files/novel_epub/<bookId>.epub; a "download" reports it
 * to the listeners: onEpubDownload, then onEpubProcessFinish(path, true, 1) when the file is there, or
 * status 0 when no copy can be had (there is no EPUB service behind the plug-in).
 */
public class NovelEpubHelper {
    public interface EpubListener {
        void onEpubProcessFinish(String bookFilePath, boolean bDocxml, int status);

        void onEpubDownload(String bookFilePath);
    }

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

    public void startEpubDownload(String bookId, String url, int source, int from, boolean notify, Object container, int openMode) {
        final File f = getEpubFile(bookId);
        final boolean ok = f.isFile();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ArrayList<EpubListener> copy;
                synchronized (NovelEpubHelper.this) {
                    copy = new ArrayList<EpubListener>(listeners);
                }
                for (EpubListener l : copy) {
                    if (ok) l.onEpubDownload(f.getAbsolutePath());
                    l.onEpubProcessFinish(f.getAbsolutePath(), ok, ok ? 1 : 0);
                }
            }
        });
    }
}
