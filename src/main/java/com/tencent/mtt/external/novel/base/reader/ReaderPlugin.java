package com.tencent.mtt.external.novel.base.reader;

import android.os.Bundle;
import android.view.View;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

/**
 * The page's handle on the reader plug-in: forwards actions to it, routes its notifications to the page's
 * Callback, and tells the page which chapter the reader opened (to show the purchase view of paid chapters).
 */
public class ReaderPlugin implements IReader {
    /** What a reading page receives from its reader. */
    public interface Callback {
        void callbackAction(int action, Object arg1, Object arg2);

        void onReaderLoadFailed(int errorCode);

        /** A chapter bundle (ChapterID, ChapterType, Price, ...) was opened with action 19. */
        void onChapterOpened(Bundle chapter);
    }

    final IReader plugin;
    final Callback callback;

    public ReaderPlugin(IReader plugin, final Callback callback) {
        this.plugin = plugin;
        this.callback = callback;
        plugin.setListener(new ReaderCallbacks.ReaderListener(this) {
            @Override
            public void callbackAction(int action, Object arg1, Object arg2) {
                callback.callbackAction(action, arg1, arg2);
            }
        });
    }

    public int doAction(int action, Object arg, Object result) {
        int ret = plugin.doAction(action, arg, result);
        if (action == 19 && arg instanceof Bundle) {
            callback.onChapterOpened((Bundle) arg);
        }
        return ret;
    }

    public void setListener(IReaderCallbackListener listener) {
        plugin.setListener(listener);
    }

    public void setNightMode(boolean night) {
        plugin.setNightMode(night);
    }

    public void openBook(String path, String ext) {
        plugin.openBook(path, ext);
    }

    public View getView() {
        return plugin.getView();
    }
}
