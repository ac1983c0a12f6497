/*
 * Runs the offline-package check for a book and reports the outcome to one listener. The loading
 * view is shown at once; the server query runs later in a task posted to the main thread, which
 * hides the loading view and then either offers the package's chapter count or reports the book as
 * unsupported.
 */
package com.tencent.mtt.external.novel.base.engine.offline;

import android.os.Handler;
import android.os.Looper;

import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelBookInfo;

/**
 * Checks whether the server has a whole-book offline package for a book: the listener is offered
 * its chapters (onOfflineDialogShow), or told "unsupported" and starts a chapter download task.
 */
public class OfflineController {
    public interface OfflineListener {
        void onOfflineDialogShow(String bookId, int maxChapters, OfflineController prompt);

        void onOfflineUnsupport(String bookId, boolean byToolBar);

        void onOfflineLoaingViewState(String bookId, boolean show);

        void onOfflineRefresh(String bookId);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void checkOffline(final NovelBookInfo book, final OfflineListener listener, Object page, int from, final boolean byToolBar) {
        if (book == null || listener == null) return;
        // Shown before posting so the page shows the loading state while the check waits.
        listener.onOfflineLoaingViewState(book.bookId, true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Hidden before the result callback, so the page can open its dialog or fall back
                // over a closed loading view.
                listener.onOfflineLoaingViewState(book.bookId, false);
                int chapters = NovelDataManager.getInstance().messageSender.fetchOfflinePackage(book.bookId);
                // Any count above zero offers the dialog; zero or negative counts report
                // unsupported with the caller's byToolBar flag.
                if (chapters > 0) {
                    listener.onOfflineDialogShow(book.bookId, chapters, OfflineController.this);
                } else {
                    listener.onOfflineUnsupport(book.bookId, byToolBar);
                }
            }
        });
    }
}
