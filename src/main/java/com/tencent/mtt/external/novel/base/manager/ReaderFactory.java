package com.tencent.mtt.external.novel.base.manager;

import android.content.Context;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.PdfReader;
import com.tencent.mtt.external.reader.TxtReader;

/** Creates reader plug-in instances: type 2 reads PDF files, every other type reads chapter text. */
public class ReaderFactory {
    public static final int TYPE_PDF = 2;
    private static final ReaderFactory sInstance = new ReaderFactory();

    public static ReaderFactory getInstance() {
        return sInstance;
    }

    /** context may be null (off-screen readers, e.g. snapshots): the application context is used. */
    public IReader createReader(int type, Context context, boolean interactive) {
        Context ctx = context != null ? context : ContextHolder.getAppContext();
        if (ctx == null) {
            return null;
        }
        return type == TYPE_PDF ? new PdfReader(ctx) : new TxtReader(ctx);
    }
}
