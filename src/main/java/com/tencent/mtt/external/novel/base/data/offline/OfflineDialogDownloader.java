/*
 * Connects a page's offline Listener to the offline checker and the chapter data source. attach
 * stores the page and its book id and registers this object with the data source, so chapter
 * events of type 41 for that book reach the page as onOfflineRefresh. startOffline attaches the
 * given listener, remembers the book and runs the check, passing each checker callback on to the
 * page. In onOfflineDialogShow the page gets this downloader in place of the controller, so the
 * user's answer comes back through addToDownload or cancelDownload.
 */
package com.tencent.mtt.external.novel.base.data.offline;

import com.tencent.mtt.external.novel.base.data.NovelMessage;
import com.tencent.mtt.external.novel.base.data.NovelPayListener;
import com.tencent.mtt.external.novel.base.engine.offline.OfflineController;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

/**
 * Starts offline download from the reader: the offline checker (OfflineController) asks the server
 * for a whole-book offline package; the attached page is offered it, or told "unsupported" so it
 * downloads chapter by chapter. As a downloader it passes the confirmed book to the data source,
 * and passes its download progress (message 41) on to the attached page.
 */
public class OfflineDialogDownloader implements OfflineDownloader, NovelPayListener {
    /**
     * Callbacks to the page that asked for offline download; the same four events the checker
     * reports, with this downloader as the confirm target.
     */
    public interface Listener {
        void onOfflineDialogShow(String bookId, int maxChapters, OfflineDialogDownloader callback);

        void onOfflineLoaingViewState(String bookId, boolean show);

        void onOfflineRefresh(String bookId);

        void onOfflineUnsupport(String bookId, boolean byToolBar);
    }

    private Listener listener;
    /**
     * Only events for this book id are passed on; it changes with each attach.
     */
    private String attachedBookId;
    /**
     * Book of the last startOffline, cleared when the user confirms or cancels.
     */
    private NovelInfo pending;

    /**
     * Each call replaces the previous page and book id and registers this object with the chapter
     * data source again.
     */
    public void attach(Listener l, String bookId) {
        listener = l;
        attachedBookId = bookId;
        NovelInterfaceImpl.getInstance().sContext.getChapterDataSource().addListener(this);
    }

    @Override
    public void onChapterUiEvent(NovelMessage msg) {
        // Drops other message types, events without a book id and events for books other than the
        // attached one.
        if (msg.type == 41 && listener != null && msg.bookId != null && msg.bookId.equals(attachedBookId)) {
            listener.onOfflineRefresh(msg.bookId);
        }
    }

    public void startOffline(final NovelInfo info, Listener l, Object host, int from, final boolean byToolBar) {
        if (info == null) return;
        // With a null l the previously attached listener and book id stay in place.
        if (l != null) attach(l, info.bookId);
        pending = info;
        // Captured now, so a later attach does not redirect the callbacks of this check to another
        // page.
        final Listener target = listener;
        // No listener given and none attached before: the book is recorded but no check runs.
        if (target == null) return;
        NovelInterfaceImpl.getInstance().sContext.getOfflineChecker().checkOffline(info, new OfflineController.OfflineListener() {
            public void onOfflineDialogShow(String bookId, int maxChapters, OfflineController prompt) {
                // The page gets this object, so its confirmation goes through addToDownload below.
                target.onOfflineDialogShow(bookId, maxChapters, OfflineDialogDownloader.this);
            }

            public void onOfflineUnsupport(String bookId, boolean toolBar) {
                target.onOfflineUnsupport(bookId, toolBar);
            }

            public void onOfflineLoaingViewState(String bookId, boolean show) {
                target.onOfflineLoaingViewState(bookId, show);
            }

            public void onOfflineRefresh(String bookId) {
                target.onOfflineRefresh(bookId);
            }
        }, host, from, byToolBar);
    }

    @Override
    public boolean addToDownload(NovelInfo info) {
        pending = null;
        // The data source decides whether the download starts; the attached page is refreshed only
        // when it does and the book is the attached one.
        boolean started = NovelInterfaceImpl.getInstance().sContext.getChapterDataSource().addToDownload(info);
        if (started && listener != null && info != null && info.bookId.equals(attachedBookId)) {
            listener.onOfflineRefresh(info.bookId);
        }
        return started;
    }

    @Override
    public void cancelDownload() {
        pending = null;
    }
}
