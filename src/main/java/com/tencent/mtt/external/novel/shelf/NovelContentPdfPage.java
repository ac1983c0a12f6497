/*
 * Shows a PDF book through a reader that is built on an IO thread and driven by numbered actions
 * and messages. initReaderAndNovelData builds or reuses the reader and posts message 4 to a
 * main-looper handler, which calls onReaderLoaded. onReaderLoaded sets a reader mode, restores the
 * saved position and opens the file through openPdfOrJumpToPage. onEnter opens the file when the
 * book has changed, and otherwise only jumps to a page. callbackAction receives reader events:
 * page changes are saved into bookInfo, an outline is turned into a chapter list and stored
 * through the data and catalog managers, and a flag enables feature 71 and sends action 308 once
 * through message 14.
 */
package com.tencent.mtt.external.novel.shelf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.FrameLayout;

import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.base.window.WindowHost;
import com.tencent.mtt.base.stat.StatUtils;
import com.tencent.mtt.base.utils.EnvironmentUtils;
import com.tencent.mtt.browser.setting.manager.SkinManager;
import com.tencent.mtt.external.novel.base.file.BookFileLoader;
import com.tencent.mtt.external.novel.base.model.ChapterContent;
import com.tencent.mtt.external.novel.base.model.NovelContentInfo;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.engine.NovelCatalogManager;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelProxyActivity;
import com.tencent.mtt.external.reader.PDFOutlineData;
import com.tencent.mtt.external.reader.ReaderSource;

import java.io.File;
import java.util.ArrayList;

/**
 * pdf阅读页
 */
public class NovelContentPdfPage extends ContentPageBase implements Handler.Callback
{
    /**
     * Main-looper handler created in initHandler and null until then. Both the reader-ready
     * message and the flag message go through it.
     */
    public Handler messageHandler;
    /**
     * Set from the reader's 204 callback; it enables feature 71 and, when true, triggers message
     * 14.
     */
    private boolean bookFlag = false;
    /**
     * Keeps action 308 to at most one send per page instance.
     */
    private boolean actionSent = false;

    public NovelContentPdfPage(Context context, FrameLayout.LayoutParams lp, WindowHost host, Bundle bundle)
    {
        super(context, lp, host, bundle);
        messageHandler = null;
        LogUtils.t("NovelContentPdfPage", "create:" + System.currentTimeMillis());
        this.pdfSource = new ReaderSource("pdf", null);
        initData(bundle);
        // A page opened from the catalog starts at the entry's page.
        if (bundle != null && bundle.containsKey("book_page_count"))
        {
            // The stored position is one less than book_page_count, clamped at 0: a count of 5
            // gives 4, and 0 gives 0.
            bookInfo.readPosition = Math.max(0, bundle.getInt("book_page_count") - 1);
        }
    }


    @Override
    protected int getPageType()
    {
        return 2;
    }

    @Override
    protected String getBookPath()
    {
        // The path comes from the pdf ReaderSource, not from bookInfo.
        return pdfSource.getFilePath();
    }

    @Override
    protected void initHandler()
    {
        messageHandler = new Handler(Looper.getMainLooper(), this);
    }

    @Override
    protected void loadCatalog()
    {
        ArrayList<ChapterInfo> newCatas = NovelCatalogManager.getInstance().getCatalog(bookInfo.bookId);
        // Only a non-empty stored catalog replaces the chapter list; an empty one leaves the
        // current list as it is.
        if (newCatas.size() > 0)
        {
            NovelDataManager.getInstance().updateChapterList(true, bookInfo.bookId, newCatas);
        }
    }

    public void onPageScrolled(float positionOffset, int positionOffsetPixels, int positionOffsetPixels2)
    {

    }

    @Override
    public void onEnter(Bundle bundle, Object param)
    {
        // The book reference is kept before super.onEnter so a change can be detected by
        // reference. A different book loads its file, while the same book only jumps to
        // book_page_count, or to the read chapter when that key is absent. bundle must not be null
        // here.
        NovelInfo before = bookInfo;
        super.onEnter(bundle, param);
        // 打开pdf或是跳转到某一页 (another book's file is opened)
        openPdfOrJumpToPage(true, bookInfo != before, (bundle.containsKey("book_page_count") ? bundle.getInt("book_page_count") : bookInfo.getReadChapter()));
    }


    /**
     * 加载完成
     */
    @Override
    protected void onReaderLoaded(NovelContentInfo info, int pageCount, Boolean byActive)
    {
        LogUtils.t("NovelContentPdfPage", "afterReaderLoad");
        if (reader != null)
        {
            // Sets reader mode 1 through action 10002 before the base class's loaded handling. It
            // then restores readPosition and opens the file; nothing happens while reader is null.
            Bundle bundle = new Bundle();
            bundle.putInt("mode", 1);
            reader.doAction(10002, bundle, null);
            super.onReaderLoaded(info, pageCount, byActive);
            openPdfOrJumpToPage(false, true, 0);
        }
    }

    /**
     * 初始化阅读器
     */
    @Override
    protected void initReaderAndNovelData()
    {
        LogUtils.t("NovelContentPdfPage", "initReaderAndNovelData reader:" + reader);
        // The reader is built on an IO thread. Both branches post message 4 so onReaderLoaded
        // always runs on the main looper. If loadReader throws and leaves reader null, the
        // exception is only logged and no message is sent.
        if (reader == null)
        {
            // 子线程创建阅读器
            BrowserExecutorSupplier.postForIoTasks(new BrowserExecutorSupplier.BackgroundRunable()
            {
                @Override
                public void doRun()
                {
                    LogUtils.t("NovelContentPdfPage", "initReaderAndNovelData 1:");
                    try {
                        loadReader();
                    } catch (Exception e) {
                        LogUtils.t("NovelContentPdfPage", "initReaderAndNovelData e:" + StatUtils.getStackTraceString(e));
                    }
                    LogUtils.t("NovelContentPdfPage", "initReaderAndNovelData 2:");
                    if (reader != null)
                    {
                        // arg2 and obj keep their defaults, so handleMessage passes null content
                        // and a page count of 0 to onReaderLoaded.
                        Message msg = new Message();
                        msg.what = 4;
                        messageHandler.sendMessage(msg);
                    }
                }
            });
        }
        else
        {
            LogUtils.t("NovelContentPdfPage", "initReaderAndNovelData 1.1:");
            if (reader != null)
            {
                Message msg = new Message();
                msg.what = 4;
                messageHandler.sendMessage(msg);
            }
        }
    }

    @Override
    protected boolean isTitleVisible()
    {
        return true;
    }

    @Override
    protected boolean supportsChapterJump()
    {
        return false;
    }

    @Override
    protected void reloadContent()
    {
        refreshContent();
    }

    @Override
    protected void onPrepareLayout()
    {
    }

    @Override
    public void back(boolean byKey)
    {
        LogUtils.t("NovelContentPdfPage", "back isKeyBack:" + byKey);
        // While the reader is ready, layout state 6 ignores back entirely. States 2 and 5 return
        // to pendingState instead of closing the page.
        if (readerReady)
        {
            if (layoutState == 6)
            {
                return;
            }
            else if (layoutState == 2 || layoutState == 5)
            {
                changeLayoutState(pendingState, false, (byte) 0);
                return;
            }
        }
        // If the page is not shown, back does nothing further. In standalone mode only a
        // NovelProxyActivity is finished; otherwise the page is closed in place.
        if (isShown)
        {
            if (EnvironmentUtils.isNovelStandalone())
            {
                Activity activity = FunctionWindowManager.getInstance().getActivity(125);
                if (activity instanceof NovelProxyActivity)
                {
                    ((NovelProxyActivity) activity).finishWithAnim(true, false);
                }
            }
            else
            {
                closePage(false, true, 0, true);
            }
        }
    }

    // 保存状态
    @Override
    protected void fillSaveBundle(Bundle savedState)
    {
        // Only the file type is written to the saved state.
        savedState.putInt("book_file_type", fileType);
    }

    // 功能回调入口
    @Override
    public void callbackAction(int action, Object param, Object ext)
    {
        // The base class handles every action first; this switch adds the PDF-specific handling.
        super.callbackAction(action, param, ext);
        Bundle bundle;
        ArrayList<PDFOutlineData> chapterList;
        switch (action)
        {
        case 1:

            bundle = (Bundle) param;
            if (bundle != null)
            {
                // Bundle.getInt returns 0 for missing keys, so an event without cur_page or
                // page_count stores page 0 and count 0.
                int curPageIndex = bundle.getInt("cur_page");
                int pageCount = bundle.getInt("page_count");
                bookInfo.currentPage = curPageIndex;
                bookInfo.setCurSerialId(curPageIndex);
                bookInfo.chapterCount = pageCount;
                // The next open starts at this page (action 7).
                bookInfo.readPosition = Math.max(0, curPageIndex - 1);
                NovelDataManager.getInstance().updateBookInfo(bookInfo);
            }

            break;
        case 23:
            exitReader();
            break;
        case 205:
            // 获取目录成功
            chapterList = (ArrayList<PDFOutlineData>) param;
            if (chapterList != null && chapterList.size() > 0)
            {
                int size = chapterList.size();
                // chapterCount, latestSerialId and localChapterCount are all set to the outline
                // size. A null stored info skips only this update, and the chapter list is still
                // built.
                NovelInfo info = NovelDataManager.getInstance().getNovelInfo(bookInfo.bookId, 2, 0);
                LogUtils.t("NovelContentPdfPage", "PDF_GETOUTLINE_SUCCESS info:" + info + size);
                if (info != null)
                {
                    info.chapterCount = size;
                    info.latestSerialId = size;
                    info.localChapterCount = size;
                    NovelDataManager.getInstance().updateBookInfo(info);
                }
                // Serial ids and chapter indexes count from 1. A chapter's endPage is set when the
                // next chapter is seen: one before the next start when that start is later,
                // otherwise equal to it. For starts of 3, 7 and 7, chapter 1 ends at 6, chapter 2
                // gets endPage 7 and hasOwnPage false, and the last chapter keeps its default
                // endPage.
                ArrayList<ChapterInfo> newCatas = new ArrayList<ChapterInfo>();
                int serialId = 1;
                int chapterIndex = 1;
                ChapterInfo lastCata = null;
                for (PDFOutlineData data : chapterList)
                {
                    ChapterInfo cata = new ChapterInfo();
                    cata.bookId = bookInfo.bookId;
                    cata.serialId = serialId++;
                    cata.startPage = data.getPage();
                    if (lastCata != null)
                    {
                        lastCata.endPage = cata.startPage;
                        if (lastCata.endPage > lastCata.startPage)
                        {
                            lastCata.endPage -= 1;
                        }
                        if (lastCata.startPage != 0 && lastCata.startPage == cata.startPage)
                        {
                            lastCata.hasOwnPage = false;
                        }
                    }
                    cata.chapterName = data.getTitle();
                    cata.chapterIndex = chapterIndex++;
                    cata.level = 0;
                    cata.downloaded = true;
                    newCatas.add(cata);
                    lastCata = cata;
                }
                // The list goes both to the data manager and to the saved catalog, which
                // loadCatalog reads back on a later open.
                NovelDataManager.getInstance().updateChapterList(true, bookInfo.bookId, newCatas);
                NovelCatalogManager.getInstance().saveCatalog(bookInfo.bookId, bookInfo.sourceId, bookInfo.bookName, newCatas, true, 0, null, null, null);
            }
            break;
        case 204:
            // A false bflag switches feature 71 off again without sending message 14.
            if (param instanceof Bundle)
            {
                bundle = (Bundle) param;
                bookFlag = bundle.getBoolean("bflag");
                if (bookFlag)
                {
                    messageHandler.sendEmptyMessage(14);
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean canGoBack()
    {
        // Back stays available while the page is shown or the reader is ready.
        return isShown || readerReady;
    }

    @Override
    protected void setPanelVisible(boolean visible)
    {

    }

    public boolean pageDown(boolean byKey)
    {
        return false;
    }

    public boolean pageUp(boolean byKey)
    {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Returning false for unknown codes lets the Handler fall back to its own handleMessage.
        switch (msg.what)
        {
        case 4:
            Object object = msg.obj;
            // Any obj that is not a ChapterContent, including the null sent after loading, becomes
            // null content.
            ChapterContent info = (object != null && object instanceof ChapterContent) ? (ChapterContent) object : null;
            onReaderLoaded(info, msg.arg2, false);
            break;
        case 14:
            // 只发送一次，且阅读器必须存在
            if (reader != null && !actionSent)
            {
                actionSent = true;
                reader.doAction(308, null, null);
            }
            break;
        default:
            return false;
        }
        return true;
    }

    @Override
    protected boolean isFeatureEnabled(int featureId)
    {
        // Features default to off. Only the listed ids are on, and feature 71 follows bookFlag.
        boolean enabled = false;
        switch (featureId)
        {
        case 2:
        case 70:
        case 86:
        case 89:
        case 90:
        case 92:
        case 95:
            enabled = true;
            break;
        case 71:
            enabled = bookFlag;
            break;
        default:
            break;
        }
        return enabled;
    }

    @Override
    public void onClick(View v)
    {
        super.onClick(v);
    }

    @Override
    public void switchSkin()
    {
        super.switchSkin();
        if (reader != null)
        {
            // Keeps the reader's night mode in step with the current skin.
            reader.setNightMode(SkinManager.getInstance().isNightMode());
        }
    }

    /**
     * loadFile true restores readPosition (action 7) and loads the file asynchronously. false
     * jumps with action 307 to targetPage - 1, clamped at 0: target 5 gives progress 4, and 0 or
     * -1 gives 0.
     */
    private void openPdfOrJumpToPage(boolean openBook, boolean loadFile, int targetPage)
    {
        // Requires a non-null reader. Night mode is applied before either opening the file or
        // jumping.
        reader.setNightMode(SkinManager.getInstance().isNightMode());
        Bundle bundle = new Bundle();
        if (loadFile)
        {
            bundle.putInt("Position", bookInfo.readPosition);
            reader.doAction(7, bundle, null);
            // The file arrives through a callback and is opened only if it is non-null and the
            // reader still exists. By then, action 7 has already passed the position to restore.
            getNovelContext().getBookFileLoader().loadBookFile(bookInfo, new BookFileLoader.Callback() {
                @Override
                public void onFileLoaded(File file)
                {
                    if (file != null && reader != null)
                    {
                        reader.openBook(file.getAbsolutePath(), "pdf");
                    }
                }
            });
        }
        else
        {
            bundle.putBoolean("jumppage", true);
            bundle.putInt("progress", targetPage > 0 ? targetPage - 1 : 0);
            reader.doAction(307, bundle, null);
        }
    }
}
