package com.tencent.mtt.external.novel.base.reader;

import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

/** Callback types the reader plug-in reports through. */
public class ReaderCallbacks {
    /** Listener bound to one reader; subclasses handle the reader's notifications in callbackAction. */
    public static abstract class ReaderListener implements IReaderCallbackListener {
        protected final IReader mReader;

        public ReaderListener(IReader reader) {
            mReader = reader;
        }

        @Override
        public abstract void callbackAction(int action, Object arg1, Object arg2);
    }
}
