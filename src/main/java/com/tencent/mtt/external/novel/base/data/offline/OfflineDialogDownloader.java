package com.tencent.mtt.external.novel.base.data.offline;

import android.os.Handler;
import android.os.Looper;

import com.tencent.mtt.external.novel.base.data.NovelMessage;
import com.tencent.mtt.external.novel.base.data.NovelPayListener;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

/**
 * Starts offline download from the reader: asks the server for a whole-book offline package and,
 * when there is none (the server stand-in offers none), hands the book back to the attached page
 * as "unsupported" so it downloads chapter by chapter. As a downloader it passes the confirmed
 * book to the data source, and passes its download progress (message 41) on to the attached page.
 */
public class OfflineDialogDownloader implements OfflineDownloader, NovelPayListener {
    public interface Listener {
        void onOfflineDialogShow(String bookId, int maxChapters, OfflineDialogDownloader callback);

        void onOfflineLoaingViewState(String bookId, boolean show);

        void onOfflineRefresh(String bookId);

        void onOfflineUnsupport(String bookId, boolean byToolBar);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener;
    private String attachedBookId;
    private NovelInfo pending;

    public void attach(Listener l, String bookId) {
        listener = l;
        attachedBookId = bookId;
        NovelInterfaceImpl.getInstance().sContext.getChapterDataSource().addListener(this);
    }

    @Override
    public void onChapterUiEvent(NovelMessage msg) {
        if (msg.type == 41 && listener != null && msg.bookId != null && msg.bookId.equals(attachedBookId)) {
            listener.onOfflineRefresh(msg.bookId);
        }
    }

    public void startOffline(final NovelInfo info, Listener l, Object host, int from, final boolean byToolBar) {
        if (info == null) return;
        if (l != null) attach(l, info.bookId);
        pending = info;
        final Listener target = listener;
        if (target == null) return;
        target.onOfflineLoaingViewState(info.bookId, true);
        handler.post(new Runnable() {
            @Override
            public void run() {
                target.onOfflineLoaingViewState(info.bookId, false);
                target.onOfflineUnsupport(info.bookId, byToolBar);
            }
        });
    }

    @Override
    public boolean addToDownload(NovelInfo info) {
        pending = null;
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
