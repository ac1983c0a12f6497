/*
 * Base of the plug-in's entry object: it keeps the shared context and the running activity, builds
 * one host delegate on demand, and declares the operations the host calls on the plug-in, such as
 * local files, shelf data, window snapshots, switching to a reader window and the pay chapter
 * selector. Subclasses supply the page, the delegate and every abstract operation.
 */
package com.tencent.mtt.external.novel.base.outhost;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.tencent.mtt.base.functionwindow.FunctionWindowPage;
import com.tencent.mtt.base.functionwindow.WindowParams;
import com.tencent.mtt.external.novel.base.core.NovelContextBase;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.inhost.HostDelegate;
import com.tencent.mtt.external.novel.inhost.NovelActivityInterface;

import java.util.Map;

/** The plug-in's entry object as the host browser sees it (outhost.NovelInterfaceImpl). */
public abstract class NovelInterfaceAbstract {
    /** The shared novel context. */
    public NovelContextBase sContext;
    /** The plug-in's own activity while it runs. */
    protected NovelActivityInterface mActiviInterface;
    /**
     * Created on the first getHostDelegate call and reused afterwards; it is read and written only
     * inside that synchronized method.
     */
    private HostDelegate hostDelegate;

    /**
     * Returns null before the activity registers and after it has cleared itself.
     */
    public NovelActivityInterface getActivityInterface() {
        return mActiviInterface;
    }

    /** The activity registers itself when created and clears itself (null) when destroyed. */
    public void setActivityInterface(NovelActivityInterface activity) {
        mActiviInterface = activity;
    }

    protected abstract NovelContainerBase createNovelPage(Activity activity);

    protected abstract HostDelegate createHostDelegate();

    /** The delegate for pages shown inside the host's activity; one per plug-in. */
    public synchronized HostDelegate getHostDelegate() {
        // The method is synchronized, so concurrent first callers share one delegate instead of
        // each creating their own.
        if (hostDelegate == null) {
            hostDelegate = createHostDelegate();
        }
        return hostDelegate;
    }

    public abstract int checkLocalNovel(String filePath);

    public abstract void requestNovelShelfData(int mode);

    public abstract void openLocalNovel(String filePath);

    public abstract Map<Integer, String> getWindowToNovelID();

    public abstract void snapShotNovelWindow(int windowId, Bitmap bmp, boolean noExtraInfo, int w, int h);

    public abstract boolean switchToNovel(int windowId);

    public abstract boolean getBookReaded(String wupUrl, int bookId);

    public abstract void cancelRecover();

    public abstract void clearTmpFiles();

    public abstract void getTitleBarSnapshot(Bitmap bmp, Rect rect, int windowId);

    public abstract void getToolbarSnapshot(Bitmap bmp, Rect rect, int windowId);

    public abstract Map<Integer, String> getWindowToNovelTitle();

    public abstract boolean isNovelWindow(int windowId);

    public abstract void startNovelContentActivityAtOnce(int windowId);

    public abstract FunctionWindowPage createNovelPayChapterSelector(Context activity, WindowParams w);
}
