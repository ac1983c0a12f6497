// Stand-in for the host browser's reader plug-in interface (the engine that lays out and shows book text and PDF files).
package com.tencent.mtt.external.reader;

import android.view.View;

public interface IReader {
    /** Runs a reader action; arg is a Bundle, a View or null, result a Bundle or Bitmap to fill. -1 = not handled. */
    int doAction(int action, Object arg, Object result);

    void setListener(IReaderCallbackListener listener);

    void setNightMode(boolean night);

    void openBook(String path, String ext);

    View getView();
}
