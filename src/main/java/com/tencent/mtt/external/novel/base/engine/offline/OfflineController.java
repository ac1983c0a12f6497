package com.tencent.mtt.external.novel.base.engine.offline;

import android.os.Handler;
import android.os.Looper;

import com.tencent.mtt.external.novel.inhost.base.NovelBookInfo;

/**
 * Checks whether a whole-book offline package exists for a book (the JS bridge's path). The server
 * stand-in has none, so the listener is told "unsupported" and starts a chapter download task.
 */
public class OfflineController {
    public interface OfflineListener {
        void onOfflineDialogShow(String bookId, int errCode, OfflineController prompt);

        void onOfflineUnsupport(String bookId, boolean byToolBar);

        void onOfflineLoaingViewState(String bookId, boolean show);

        void onOfflineRefresh(String bookId);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void checkOffline(final NovelBookInfo book, final OfflineListener listener, Object page, int from, final boolean byToolBar) {
        if (book == null || listener == null) return;
        listener.onOfflineLoaingViewState(book.bookId, true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onOfflineLoaingViewState(book.bookId, false);
                listener.onOfflineUnsupport(book.bookId, byToolBar);
            }
        });
    }
}
