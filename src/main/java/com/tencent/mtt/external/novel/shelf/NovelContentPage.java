/*
 * Runs the reading page for a novel. It loads the reader, fetches chapter content through
 * NovelDataManager and passes each chapter to the reader as a Bundle of keyed values: content,
 * title, price, pay type, ads, post info and finish tips. Worker threads and data callbacks do not
 * open chapters themselves. They post numbered messages to uiHandler, whose handleMessage runs on
 * the main looper and opens the chapter, shows the error page, preloads or verifies the cache.
 * Offline download first runs a cache verification held in verifyTask, whose result arrives as
 * message 16 or 17. bookInfo is shared by all methods: its current and read serial ids decide
 * which chapter opens, which replies are accepted and which neighbours get ads and post info.
 */
package com.tencent.mtt.external.novel.shelf;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tencent.common.http.Apn;
import com.tencent.common.plugin.QBPluginItemInfo;
import com.tencent.common.utils.FileUtils;
import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.StringUtils;
import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.account.AccountManager;
import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.base.observer.TaskObserverBase;
import com.tencent.mtt.base.res.MttResources;
import com.tencent.mtt.base.stat.StatTracer;
import com.tencent.mtt.base.stat.UserBehaviorStat;
import com.tencent.mtt.base.task.Task;
import com.tencent.mtt.base.ui.MttToaster;
import com.tencent.mtt.base.ui.dialog.QBAlertDialog;
import com.tencent.mtt.base.ui.dialog.QBAlertDialogBuilder;
import com.tencent.mtt.base.utils.StorageUtils;
import com.tencent.mtt.base.window.WindowHost;
import com.tencent.mtt.browser.download.engine.DownloadInfo;
import com.tencent.mtt.browser.download.engine.DownloadManager;
import com.tencent.mtt.browser.engine.BrowserEngine;
import com.tencent.mtt.browser.setting.manager.SettingManager;
import com.tencent.mtt.browser.window.UrlParams;
import com.tencent.mtt.browser.window.WindowManager;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.MTT.BookSerialContent;
import com.tencent.mtt.external.novel.base.MTT.GetInfoDataRsp;
import com.tencent.mtt.external.novel.base.MTT.GetShelfDataRsp;
import com.tencent.mtt.external.novel.base.MTT.NovelSysConfig;
import com.tencent.mtt.external.novel.base.MTT.OptContentRsp;
import com.tencent.mtt.external.novel.base.MTT.QuanInfo;
import com.tencent.mtt.external.novel.base.MTT.QuanPostInfo;
import com.tencent.mtt.external.novel.base.MTT.QuanPostMsgInfo;
import com.tencent.mtt.external.novel.base.MTT.UserBookInfo;
import com.tencent.mtt.external.novel.base.MTT.getBookQuanPostInfoRsp;
import com.tencent.mtt.external.novel.base.data.CacheVerifier;
import com.tencent.mtt.external.novel.base.data.ContentCallback;
import com.tencent.mtt.external.novel.base.data.NovelAdManager;
import com.tencent.mtt.external.novel.base.data.NovelMessage;
import com.tencent.mtt.external.novel.base.data.NovelPayListener;
import com.tencent.mtt.external.novel.base.data.NovelQuanRequester;
import com.tencent.mtt.external.novel.base.data.PluginActionHandler;
import com.tencent.mtt.external.novel.base.data.ReadRecordManager;
import com.tencent.mtt.external.novel.base.data.TxtChapterParser;
import com.tencent.mtt.external.novel.base.data.offline.OfflineDialogDownloader;
import com.tencent.mtt.external.novel.base.data.offline.OfflineDownloader;
import com.tencent.mtt.external.novel.base.model.ChapterBuyInfo;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.base.model.NovelContentInfo;
import com.tencent.mtt.external.novel.base.model.NovelOfflineInfo;
import com.tencent.mtt.external.novel.base.model.NovelPayInfo;
import com.tencent.mtt.external.novel.base.open.NovelOpener;
import com.tencent.mtt.external.novel.base.reader.ContentConverter;
import com.tencent.mtt.external.novel.base.reader.ReaderPlugin;
import com.tencent.mtt.external.novel.base.stat.CacheStatLogger;
import com.tencent.mtt.external.novel.base.stat.NovelStatLogger;
import com.tencent.mtt.external.novel.base.stat.NovelStatistics;
import com.tencent.mtt.external.novel.base.stat.StatUtils;
import com.tencent.mtt.external.novel.base.ui.NovelWindow;
import com.tencent.mtt.external.novel.base.ui.ProgressDialog;
import com.tencent.mtt.external.novel.base.ui.ReaderExtraView;
import com.tencent.mtt.external.novel.engine.NovelCacheFiles;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.engine.NovelOfflineManager;
import com.tencent.mtt.external.novel.engine.NovelPayFlowController;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelProxyActivity;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.novel.stat.StatReporter;
import com.tencent.mtt.uifw2.base.resource.SkinSwitchable;
import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * 阅读页，功能包括下载、购买、章节导航、显示评论和广告等
 */
@SuppressLint("UseSparseArrays")
public class NovelContentPage extends ContentPageBase
        implements Handler.Callback, AccountManager.LoginListener,
        OfflineDialogDownloader.Listener, PluginActionHandler.Listener,
        NovelPayListener, TxtChapterParser.Listener, ReaderPlugin.Callback, ContentPageBase.PurchaseListener,
        NovelPayFlowController.PayFlowCallback {
    /**
     * Maps a serial id to whether checkReviseContent's report for that chapter returned non-zero
     * (true) or zero (false). A missing or false entry means the chapter is checked again, and the
     * chapter-list reload retries every false entry.
     */
    Map<Integer, Boolean> contentCheckMap = new HashMap<Integer, Boolean>();
    /**
     * Serial ids whose content was just paid for. onPaySuccess adds the current id and a
     * successful content reply removes it. If a content failure arrives while the id is still
     * present, the error page shows the paid-content failure text.
     */
    Map<Integer, Boolean> failedSerialMap = new HashMap<Integer, Boolean>();
    /**
     * Set to SystemClock.elapsedRealtime in deactive and reset to 0 in active.
     */
    long lastDeactiveTime = 0;
    /**
     * Created in registerListeners on the main looper with this page as callback, so every message
     * code below ends up in handleMessage. Posting before registerListeners would dereference
     * null.
     */
    Handler uiHandler = null;
    /**
     * Created on first use and shared by the cache-verify and offline-check views. setLoadingView
     * attaches and detaches it, and the loading type recorded with it tells back() what to undo.
     */
    ProgressDialog loadingView = null;
    /**
     * Guards active() against running twice and lets the verify results (messages 16 and 17) treat
     * an inactive page as a failed or skipped step.
     */
    boolean pageActive = false;
    /**
     * Set when a chapter has to wait for the txt parser. onChaptersDivided opens the current
     * chapter and clears the flag once content for it is available.
     */
    boolean pendingOpenChapter = false;
    /**
     * The single download confirmation dialog. showDownloadDialog refuses to build a second one
     * while this one is showing.
     */
    QBAlertDialog downloadDialog = null;
    /**
     * Set when the post page is opened from a reader click. The next active() call refreshes the
     * post infos for the read chapter with the first flag true.
     */
    private boolean pendingQuanRefresh = false;
    /**
     * The running cache verification. Each new verification cancels the previous one, and back()
     * and destroy() cancel it too, so at most one result message is expected at a time.
     */
    Task verifyTask = null;
    /**
     * Ensures chapter buy info is requested only once after the first display of a book.
     * onBookChanged sets it back to true.
     */
    boolean firstCandisplay = true;
    /**
     * Starts as an empty array so the loops in buildListItems and updateDownloadState run zero
     * times until setChapterBuys supplies entries.
     */
    ChapterBuyInfo[] chapterBuys = new ChapterBuyInfo[0];
    /**
     * Serial id that requestCurrentChapter asked for while no local content existed. A successful
     * type 2 reply for this id is opened even when the current serial has moved on. -1 means none.
     */
    private int pendingMissingSerial = -1;
    /**
     * Time of the last accepted purchase click in milliseconds; 0 means no click yet.
     */
    long lastPurchaseClickTime = 0;

    /**
     * Logs the time since NovelProxyActivity.time and then resets that time. Every performance log
     * below follows this pattern, so each value is the time since the previous log. initData then
     * reads the page's starting state from the bundle.
     */
    public NovelContentPage(Context context, FrameLayout.LayoutParams params, WindowHost host, Bundle data) {
        super(context, params, host, data);
        LogUtils.t("NovelContentPagenovel_performance", "contentonCreate:" + (System.currentTimeMillis() - NovelProxyActivity.time));
        NovelProxyActivity.time = System.currentTimeMillis();
        initData(data);
    }

    /**
     * Writes post info for one chapter only when the data manager has it cached. Finish tips are
     * written only on that same path, so a chapter without post info gets neither the post keys
     * nor ShowFinishTips.
     */
    private void putPostInfoToBundle(Bundle data, int serialId) {
        StatTracer.getInstance().trace(877);
        QuanPostInfo postInfo = NovelDataManager.getInstance().getBookQuanPostInfos(serialId, bookInfo, false, false, false);
        LogUtils.t("NovelContentPage", "putPostInfoAndFinishTips serialId:" + serialId + ", bookQuanPostInfo:" + postInfo);
        if (postInfo != null) {
            LogUtils.t("NovelContentPage", "putPostInfoAndFinishTips serialId:" + serialId + "|" + postInfo.sPostName + "|" + postInfo.iPostCount);
            data.putString("QuanPostName", postInfo.sPostName);
            data.putInt("QuanPostCount", postInfo.iPostCount);
            boolean userDiscussShow = NovelInterfaceImpl.getInstance().sContext.userSettings.isUserDiscussShow();
            data.putBoolean("CommentShow", userDiscussShow);
            if (userDiscussShow) {
                ArrayList postMsgs = postInfo.vPostMsgs;
                if (postMsgs != null && postMsgs.size() > 0) {
                    // Messages are numbered from 1, so two messages give
                    // CommentUsername1/CommentContent1 and CommentUsername2/CommentContent2, in
                    // list order.
                    int index = 1;
                    for (QuanPostMsgInfo msgInfo : (ArrayList<QuanPostMsgInfo>) postMsgs) {
                        LogUtils.t("NovelContentPage", "putPostInfoAndFinishTips serialId:" + serialId + ", sUserName:"
                                + msgInfo.sUserName + ", sPostText:" + msgInfo.sPostText);
                        data.putString("CommentUsername" + index, msgInfo.sUserName);
                        data.putString("CommentContent" + index, msgInfo.sPostText);
                        index++;
                    }
                }
            }
            putFinishTipsToBundle(data, serialId);
        }
    }

    /**
     * Only online books (fileType 0 and not local) are checked, and only while needCacheCheck is
     * set. The flag is cleared before the worker starts, so a second call in the meantime does
     * nothing. The worker posts message 21 with three existence flags. The delay rides in arg1
     * (150 when null) and becomes the verify time filter in onCacheVerifyResult.
     */
    private void checkCacheFile(Integer delay) {
        boolean needCheck;
        if (fileType == 0 && !bookInfo.isLocalBook()) {
            needCheck = true;
        } else {
            needCheck = false;
        }
        if (needCheck && needCacheCheck) {
            needCacheCheck = false;
            final boolean check = needCheck;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (check) {
                        NovelOfflineInfo cacheInfo = NovelOfflineManager.getInstance().getOfflineInfo(bookInfo.bookId);
                        LogUtils.t("NovelContentPage", "checkCacheFile:" + cacheInfo);
                        if (cacheInfo != null) {
                            // Slot 0 is the offline file. Slots 1 and 2 are probed only when it
                            // exists, so a missing offline file yields three false flags.
                            Boolean[] existList = {false, false, false};
                            existList[0] = NovelInterfaceImpl.getInstance().sContext.offlineStore.hasOfflineFile(bookInfo.bookId);
                            if (existList[0]) {
                                existList[1] = NovelCacheFiles.getInstance().hasCacheFile(bookInfo.bookId, 3);
                                existList[2] = NovelCacheFiles.getInstance().hasCacheFile(bookInfo.bookId, 1);
                            }
                            Message message = Message.obtain();
                            message.what = 21;
                            message.obj = existList;
                            message.arg1 = delay == null ? 150 : delay.intValue();
                            uiHandler.sendMessage(message);
                        }
                    }
                }
            }, "checkCacheFile").start();
        }
    }

    /**
     * Fetches, asynchronously, every serial in the inclusive range that has not yet passed a
     * check. When the content qualifies, it reports the content and records the outcome in
     * contentCheckMap. Books not found on the shelf (getNovelInfo type 2) and calls made without
     * network do nothing. With startSerId greater than endSerId the loop does not run.
     */
    private void checkReviseContent(String szBookId, int startSerId, int endSerId) {
        LogUtils.t("NovelContentPage", "checkReviseContent bookId:" + szBookId + ", startSerId:" + startSerId + ", endSerId:" + endSerId);
        NovelInfo shelfInfo = NovelDataManager.getInstance().getNovelInfo(szBookId, 2, bookInfo.bookType);
        if (shelfInfo != null) {
            LogUtils.t("NovelContentPage", "checkReviseContent shelfInfo:" + shelfInfo);
            if (Apn.isNetworkConnected()) {
                LogUtils.t("NovelContentPage", "checkReviseContent step 2.1:" + contentCheckMap);
                // When the book has offline info, the callback below reports only in Wi-Fi mode.
                // Without offline info it reports on any connection.
                boolean bUseCache = getNovelContext().getCacheManager().getOfflineInfo(szBookId) != null;
                for (int i = startSerId; i <= endSerId; i++) {
                    if (contentCheckMap == null || !contentCheckMap.containsKey(i) || !contentCheckMap.get(i).booleanValue()) {
                        final boolean cached = bUseCache;
                        final int serial = i;
                        NovelDataManager.getInstance().getContent(i, shelfInfo, false, 0, "", 110, 0, false, false, false,
                                new ContentCallback() {
                                    public void onCallback(Object obj) {
                                        NovelContentInfo contentInfo = (NovelContentInfo) obj;
                                        LogUtils.t("NovelContentPage", "callback info :" + contentInfo);
                                        // Content qualifies when checkTimeValidate finds it older
                                        // than its allowed age, or when isCacheInvalid returns
                                        // false. The second case is a text shorter than the
                                        // configured minimum or one equal to a listed invalid
                                        // text.
                                        if (contentInfo != null && (contentInfo == null || !cached || Apn.isWifiMode())
                                                && (checkTimeValidate(serial, contentInfo, shelfInfo) || !isCacheInvalid(contentInfo))) {
                                            LogUtils.t("NovelContentPage", "step 4:");
                                            // 上报章节内容
                                            if (NovelDataManager.getInstance().reportContent(szBookId, shelfInfo.bookType,
                                                    shelfInfo.autoBuy, serial, 1, shelfInfo.serialNum, 2, "", 110, 0,
                                                    contentInfo.contentKey, contentInfo.contentVersion, false, cached, null) == 0) {
                                                // A zero return is stored as false, so this chapter
                                                // is tried again by later calls and by the
                                                // chapter-list reload handler.
                                                contentCheckMap.put(serial, false);
                                            } else {
                                                contentCheckMap.put(serial, true);
                                            }
                                        }
                                    }
                                });
                    }
                }
            }
        }
    }

    /**
     * Runs when the user confirms the download dialog, or directly from downloadBookWithoutDialog.
     * Without network it toasts and reports failure to both loggers, code 2 on the second. With
     * network it logs the request, adds the book to the shelf when missing and hands it to the
     * downloader. The loading view is detached and the dialog dismissed whether or not the
     * downloader accepted the book.
     */
    private void downloadBookWithDialog(List<Integer> iSerialIds, String szPreTip,
            CacheStatLogger statLogger, NovelOfflineInfo cacheInfo, OfflineDownloader callback) {
        NovelStatLogger statLogger2 = new StatReporter(7, bookInfo.bookId).book(bookInfo.bookId, 0, bookInfo.copyright);
        if (!Apn.isNetworkConnected()) {
            MttToaster.showToast(R.string.novel_network_unavailable, 0);
            statLogger.setReason(Integer.valueOf(3)).setStage("showDownloadBook").report("fail");
            statLogger2.code("2").report("0");
        } else {
            NovelInfo novelInfo = NovelDataManager.getInstance().getNovelInfo(bookInfo.bookId, 0, 0);
            LogUtils.t("NovelContentPage", "BHV_OFFLINE_DIALOG");
            statLogger2.trace().log(11,
                    new Object[] {
                            "ncp",
                            bookInfo.copyright,
                            novelInfo == null ? "nul" : "notnul",
                            bookInfo.serialNum,
                            cacheInfo != null ? cacheInfo.state : -1,
                            cacheInfo != null ? cacheInfo.cachedCount : 0,
                            StatUtils.join(iSerialIds, true),
                            TextUtils.isEmpty(szPreTip),
                            novelInfo == null ? -1 : novelInfo.getReadSerialId()
                    });
            // 本地尚不存在该书籍时先加入
            if (novelInfo == null) {
                // readWords is set before addToShelf so the new shelf entry resumes at the word
                // currently shown.
                bookInfo.readWords = getCurrentWordPosition();
                NovelDataManager.getInstance().addToShelf(bookInfo, 311);
            }
            // Extra loading is shown only when the downloader accepts the book and no dialog is
            // up. The chapter list starts from the stored progress, or 0 when there is no offline
            // info yet.
            if (callback.addToDownload(bookInfo)) {
                if (!dialogShown) {
                    showExtraLoading(true, true, 0, true);
                }
                if (chapterListView != null) {
                    NovelOfflineInfo offlineInfo = NovelOfflineManager.getInstance().getOfflineInfo(bookInfo.bookId);
                    chapterListView.setDownloadProgress(offlineInfo != null ? offlineInfo.getProgress(bookInfo.serialNum) : 0);
                }
            }
            setLoadingView(contentView, false, (byte) 0);
            UserBehaviorStat.getInstance().userBehavior("H37");
            if (downloadDialog != null) {
                downloadDialog.dismiss();
            }
        }
    }

    /**
     * Handles message 21. When all three flags are true the cache is complete and nothing runs.
     * Otherwise, unless a download is running (offline state 1 or isDownloading), it cancels any
     * running verification, logs it as failed at stage candisp and starts a new one whose result
     * arrives as message 17. The filter is the given value when positive, else 150; e.g. flags
     * {true, false, true} with 1 start a verify with filter 1.
     */
    private void onCacheVerifyResult(Boolean[] existList, Integer iNeedTimeFilter) {
        boolean recheck = false;
        for (boolean result : existList) {
            recheck = recheck || !result;
        }
        if (!recheck) {
            return;
        }
        needCacheCheck = false;
        NovelOfflineInfo cacheInfo = NovelOfflineManager.getInstance().getOfflineInfo(bookInfo.bookId);
        if ((cacheInfo != null && cacheInfo.state == 1) || NovelDataManager.getInstance().isDownloading(bookInfo.bookId)) {
            LogUtils.t("NovelContentPage", "verifyCacheFile:" + cacheInfo);
        } else {
            LogUtils.t("NovelContentPage", "(NOTIFY_CANDISPLAY) exist=" + Arrays.deepToString(existList));
            if (verifyTask != null) {
                new CacheStatLogger(bookInfo).setReason(Integer.valueOf(1)).setStage("candisp").report("fail");
                verifyTask.cancel();
            }
            new CacheStatLogger(bookInfo).put("con_rg", Integer.valueOf(bookInfo.copyright));
            verifyTask = NovelDataManager.getInstance().verifyCacheForDownload(bookInfo, uiHandler.obtainMessage(17),
                    Integer.valueOf(iNeedTimeFilter != null && iNeedTimeFilter.intValue() > 0 ? iNeedTimeFilter.intValue() : 150));
        }
    }

    /**
     * Positions the reader and opens the chapter. It returns false only when bookInfo, the content
     * or the reader is missing, and true otherwise, including when the read-record check refuses
     * the open. The word position is savedPosition when useSavedPosition is set; else, when
     * loading from cache, the shelf's readWords if the shelf's read serial matches bookInfo's;
     * else 0.
     */
    private boolean openContentByReader(NovelContentInfo contentInfo, int serialId, boolean bWordMode,
            boolean bLoadFromCache, Boolean byActive) {
        LogUtils.t("NovelContentPage", "openConentByReader:" + contentInfo + "," + serialId + "," + bWordMode + "," + bLoadFromCache);
        if (bookInfo == null || contentInfo == null || reader == null) {
            return false;
        }

        String content = contentInfo.content;
        LogUtils.t("NovelContentPage", "openConentByReader:"
                + content.substring(0, 10 < content.length() ? 10 : content.length()));
        int iCurWordPosi;
        if (useSavedPosition) {
            iCurWordPosi = savedPosition;
        } else if (bLoadFromCache) {
            NovelInfo shelfInfo = NovelDataManager.getInstance().getNovelInfo(contentInfo.bookId, 2, bookInfo.bookType);
            LogUtils.t("NovelContentPage", "openContentByReader: mBookInfo=" + bookInfo + ", shelfInfo=" + shelfInfo);
            iCurWordPosi = shelfInfo != null && shelfInfo.getReadSerialId() == bookInfo.getReadSerialId() ? shelfInfo.readWords : 0;
        } else {
            iCurWordPosi = 0;
        }

        LogUtils.t("NovelContentPagenovel_performance", "GOTOPOSITION start:" + (System.currentTimeMillis() - NovelProxyActivity.time));
        NovelProxyActivity.time = System.currentTimeMillis();

        Bundle data = new Bundle();
        data.putInt("Position", iCurWordPosi);
        // Action 7 gets the position before any open, so the reader already sits at the right
        // word. The same bundle is extended below and reused for action 19 and for the listeners.
        reader.doAction(7, data, null);
        LogUtils.t("NovelContentPagenovel_performance", "GOTOPOSITION end:" + (System.currentTimeMillis() - NovelProxyActivity.time));
        NovelProxyActivity.time = System.currentTimeMillis();

        boolean canOpen = true;
        // Only opens triggered by activation ask ReadRecordManager; every other open proceeds.
        // byActive is unboxed here and must not be null.
        if (byActive) {
            canOpen = ReadRecordManager.getInstance().canOpenChapter(bookInfo.bookId, bookInfo.getCurSerialId(), sourceType,
                    content.length(), iCurWordPosi, AccountManager.getInstance().getAccountId(),
                    SettingManager.getInstance().getDeviceTag());
        }
        LogUtils.t("NovelContentPagenovel_performance", canOpen + "," + (System.currentTimeMillis() - NovelProxyActivity.time));
        NovelProxyActivity.time = System.currentTimeMillis();
        if (canOpen) {
            // 直接打开
            if (directOpen) {
                LogUtils.t("NovelContentPagenovel_performance", "sendDataToBundle start:" + (System.currentTimeMillis() - NovelProxyActivity.time));
                NovelProxyActivity.time = System.currentTimeMillis();

                sendDataToBundle(contentInfo, bookInfo.bookId, bookInfo.getCurSerialId(), bookInfo.serialNum, data, byActive);

                LogUtils.t("NovelContentPagenovel_performance", "sendDataToBundle end:" + (System.currentTimeMillis() - NovelProxyActivity.time));
                NovelProxyActivity.time = System.currentTimeMillis();
                LogUtils.t("NovelContentPagenovel_performance", "OPENCHAPTER start:" + (System.currentTimeMillis() - NovelProxyActivity.time));
                reader.doAction(19, data, null);
                LogUtils.t("NovelContentPagenovel_performance", "OPENCHAPTER end:" + (System.currentTimeMillis() - NovelProxyActivity.time));
                NovelProxyActivity.time = System.currentTimeMillis();
            } else {
                // 否则延迟打开
                Message openMsg = uiHandler.obtainMessage(20, new Object[] {contentInfo, data});
                // The delayed path posts message 20 after 10 ms. Its handler calls
                // sendDataToBundle with byActive true, so that bundle carries no post info and no
                // ads.
                uiHandler.sendMessageDelayed(openMsg, 10);
            }
        } else {
            // When the record check refuses, action 50 is sent instead of an open. The read is
            // still recorded below with the same word position.
            reader.doAction(50, null, null);
        }

        // These two calls run whether the chapter opened, was deferred or was refused, so the read
        // record and the opened-content hook always see this serial.
        NovelDataManager.getInstance().onContentOpened(bookInfo.bookId, serialId, contentInfo, bookInfo);
        ReadRecordManager.getInstance().recordRead(bookInfo.bookId, serialId, sourceType, content.length(), iCurWordPosi,
                AccountManager.getInstance().getAccountId(), SettingManager.getInstance().getDeviceTag());
        if (dialogShown) {
            toolbarActions.updateBook(bookInfo.copyright, bookInfo.bookId, bookInfo.bookName, bookInfo.getCurSerialId());
        }
        // The load counts as finished. With openMode back at 0, later opens that pass openMode ==
        // 1 as the word-jump flag no longer jump.
        hasPendingLoad = false;
        openMode = 0;

        // Listeners get the same action 19 bundle the reader got, or on the delayed path the
        // bundle holding only Position.
        for (ContentPageBase.PageListener pageListener : pageListeners.values()) {
            pageListener.onReaderAction(19, data, null);
        }

        NovelOfflineInfo cacheInfo = getNovelContext().getCacheManager().getOfflineInfo(bookInfo.bookId);

        // Offline state 1 or 3 counts as an offline read keyed by book id. Txt books without such
        // state report under content_txt keyed by book name. Other books report nothing here.
        if (cacheInfo != null && (cacheInfo.state == 1 || cacheInfo.state == 3)) {
            NovelInterfaceImpl.getInstance().sContext.pageStat.onPageShown(pageView, "content", "OFFLINEREAD", bookInfo.bookId);
            UserBehaviorStat.getInstance().setPageSource("qb://ext/novel");
        } else if (isTxtBook) {
            NovelInterfaceImpl.getInstance().sContext.pageStat.onPageShown(pageView, "content_txt", "OFFLINEREAD", bookInfo.bookName);
            UserBehaviorStat.getInstance().setPageSource("qb://ext/novel");
        }

        return true;
    }

    /**
     * Reads the ad data from fixed array slots: 0 expose URL, 1 content, 2 link URL, 3 download
     * flag, 4 name. Data missing for a chapter with an ad reports code 18. A policy without an ad
     * for this chapter reports code 11, and no policy reports nothing. ShowAD is set only on the
     * success path, which the ad-info handler (type 34) relies on.
     */
    private void putAdsToBundle(Bundle data, int serialId) {
        StatTracer.getInstance().trace(878);
        StatReporter stat = new StatReporter(8, bookInfo.bookId + "-" + serialId);
        // File books leave the book fields off this stat.
        if (!NovelInfo.isFileBook(bookInfo.bookId)) {
            stat.book(bookInfo.bookId, serialId, bookInfo.copyright);
        }
        NovelAdManager.AdPolicy adPolicy = getNovelContext().getAdManager().getAdPolicy(serialId, bookInfo.bookId);
        if (adPolicy != null && adPolicy.hasAd(serialId)) {
            Object[] adData = adPolicy.getAdData(serialId);
            if (adData != null) {
                String exposeUrl = (String) adData[0];
                String adUrl = (String) adData[2];
                data.putBoolean("ShowAD", true);
                data.putString("ADExposeUrl", exposeUrl);
                data.putString("ADContent", (String) adData[1]);
                data.putString("ADURL", adUrl);
                data.putBoolean("ADDownload", (Boolean) adData[3]);
                data.putString("ADName", (String) adData[4]);
                LogUtils.t("NovelContentPage", "putAdsToBundle:" + exposeUrl + ", ADContent:" + data.getString("ADContent")
                        + ", ADURL:" + adUrl + ", ADDownload:" + data.getBoolean("ADDownload"));
                stat.putDetail("error_detail", "15", "show").put("serial_name", adUrl);
            } else {
                stat.code("18").report("0");
            }
        } else if (adPolicy != null) {
            stat.code("11").report("0");
        }
    }

    /**
     * ShowFinishTips is true only for the book's last chapter (chapter uuid equal to
     * lastSerialUuid) when the system config exists and iHideFinishTips is not 1. Every other case
     * writes false. getChapterInfo's result is dereferenced, so it must return a ChapterInfo for
     * any serial asked.
     */
    private void putFinishTipsToBundle(Bundle data, int serialId) {
        boolean showFinishTips = true;
        StatTracer.getInstance().trace(879);
        LogUtils.t("NovelContentPage", "putFinishTipsToBundle:" + serialId + ",mBookInfo:" + bookInfo);
        String szBookId = bookInfo.bookId;
        ChapterInfo chapterInfo = NovelDataManager.getInstance().getChapterInfo(szBookId, serialId);
        LogUtils.t("NovelContentPage", "putFinishTipsToBundle: chapterInfo:" + chapterInfo);
        // 最后一章才显示完本提示
        if (chapterInfo.chapterUuid == bookInfo.lastSerialUuid) {
            LogUtils.t("NovelContentPage", "putFinishTipsToBundle: chapterInfo name:" + chapterInfo.chapterName + "|uuid:" + chapterInfo.chapterUuid);
            NovelSysConfig novelSysConfig = NovelInterfaceImpl.getInstance().sContext.getSysConfig();
            if (novelSysConfig == null || novelSysConfig.iHideFinishTips == 1) {
                showFinishTips = false;
            }
        } else {
            showFinishTips = false;
        }
        LogUtils.t("NovelContentPage", "putFinishTipsToBundle showFinishTips:" + showFinishTips);
        data.putBoolean("ShowFinishTips", showFinishTips);
    }

    /**
     * A refresh only recomputes the toolbar's buy flag from chapterBuys.
     */
    @Override
    protected void onRefreshUi() {
        updateDownloadState();
    }

    /**
     * Every show asks for an offline file check, but checkCacheFile acts only while needCacheCheck
     * is still set, so in practice it runs once per check cycle.
     */
    @Override
    public void onShow() {
        super.onShow();
        checkCacheFile(null);
    }

    @Override
    protected int getPageType() {
        return 1;
    }

    /**
     * uiHandler is created here, before any message can be posted. destroy() removes the same
     * three listeners.
     */
    @Override
    protected void registerListeners() {
        uiHandler = new Handler(Looper.getMainLooper(), this);
        NovelDataManager.getInstance().addListener((NovelPayListener) this);
        getNovelContext().getPluginManager().addListener(this);
        AccountManager.getInstance().addLoginListener(this);
    }

    /**
     * Only online books load a chapter list here. File and local books get their chapters from the
     * txt parser.
     */
    @Override
    protected void loadFirstChapter() {
        if (fileType == 0 && !bookInfo.isLocalBook()) {
            NovelDataManager.getInstance().loadChapters(bookInfo, 0);
        }
    }

    /**
     * Acts only when hasPre is 0 and hasNext is 1 or 3; progress carries the serial id. A change
     * cancels any pending message 3 and posts a new one after 10 ms, so rapid changes collapse
     * into one request for the latest chapter. E.g. progress 12.0 while on 11 sets the current
     * serial to 12 and schedules one request.
     */
    public void onReadProgressChanged(float progress, int hasNext, int hasPre) {
        LogUtils.t("NovelContentPage", "curChapter:" + progress + ", action:" + hasNext + ", type:" + hasPre);
        if (hasPre != 0) {
            return;
        }

        if (hasNext == 1 || hasNext == 3) {
            StatTracer.getInstance().trace(811);
            if (bookInfo.getCurSerialId() != progress) {
                bookInfo.setCurSerialId((int) progress);
                uiHandler.removeMessages(3);
                uiHandler.sendEmptyMessageDelayed(3, 10);
            }
        }
    }

    /**
     * Keeps only the bundles of the read chapter and its neighbours, then adds the new one, so the
     * map holds at most four bundles. E.g. with read serial 5 of 10, bundles 4, 5 and 6 survive;
     * with read serial 1 only 1 and 2; with 10 of 10 only 9 and 10.
     */
    public void saveNovelBundle(int serialId, Bundle data) {
        int iCurrentId = bookInfo.getReadSerialId();
        LogUtils.t("NovelContentPage", "saveNovelBundle readSerialId:" + iCurrentId);
        // The window is clamped to 1..serialNum so it never names a serial before the first or
        // after the last chapter.
        int minBound = Math.max(1, iCurrentId - 1);
        int maxBound = Math.min(bookInfo.serialNum, iCurrentId + 1);
        // 只保留当前章节前后各一章
        if (savedBundles.size() > 0) {
            Map<Integer, Bundle> newSavedBs = new HashMap<Integer, Bundle>();
            for (int i = minBound; i <= maxBound; ++i) {
                if (savedBundles.containsKey(i)) {
                    Bundle cBundle = savedBundles.get(i);
                    if (cBundle != null) {
                        newSavedBs.put(i, cBundle);
                    }
                }
            }
            savedBundles = newSavedBs;
        }

        // The new bundle is stored even when it lies outside the window; the next call drops it
        // unless the read serial has moved next to it.
        savedBundles.put(serialId, data);
    }

    /** The window shows this page: the host's window maps, snapshots and switch read the chapter's bundle. */
    void saveWindowBundle() {
        // Nothing is saved until sendDataToBundle has stored a bundle for the current serial,
        // which happens only for positive serial ids.
        Bundle saved = savedBundles.get(bookInfo.getCurSerialId());
        if (saved != null) {
            // a copy: the chapter's own bundle keeps its chapter name under "Title"
            Bundle b = new Bundle(saved);
            b.putString("book_id", bookInfo.bookId);
            b.putString("book_title", bookInfo.bookName);
            b.putString("Title", bookInfo.bookName);
            b.putInt("book_copyright_cp_id", bookInfo.copyright);
            b.putInt("book_import_src_cp_id", sourceType);
            b.putInt("book_file_type", fileType);
            b.putInt("book_serial_id", bookInfo.getCurSerialId());
            b.putInt("book_serial_num", bookInfo.serialNum);
            // The word position is read at save time, so each page change (reader callback 6)
            // stores the latest position.
            b.putInt("book_serial_words_num", getCurrentWordPosition());
            getNovelContext().getSnapshotHost().saveWindowBundle(b);
        }
    }

    /**
     * Ignored once the page is invalid. Action 2 adds a full-size loading view, refreshes the
     * reader layout after 1 s (message 8) and removes the view after 2 s (message 9) whether or
     * not the plugin has loaded by then. Action 4 only toasts the failure.
     */
    public void handleToolAction(int actionId, QBPluginItemInfo pluginInfo, Object callBackData) {
        if (!isPageValid()) {
            return;
        }

        switch (actionId) {
            case 2: {
                ProgressDialog loading = new ProgressDialog(getContext(), getNovelContext());
                loading.setup(1, MttResources.getString(R.string.novel_plugin_loading),
                        MttResources.getColor(R.color.novel_loading_fg), MttResources.getColor(R.color.novel_loading_bg_plugin), 1);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -1);
                loading.setVisibility(View.VISIBLE);
                rootLayout.addView(loading, params);
                // Messages 8 and 9 are posted before loadPlugin is called, so their timers start
                // from the click rather than from the end of loading.
                uiHandler.sendEmptyMessageDelayed(8, 1000);
                Message msg = uiHandler.obtainMessage(9, loading);
                uiHandler.sendMessageDelayed(msg, 2000);
                getNovelContext().getPluginManager().loadPlugin();
                break;
            }
            case 4: {
                MttToaster.showToastText(MttResources.getString(R.string.novel_plugin_failed), 0);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onPurchaseClick(Bundle data) {
        // A null bundle is ignored. ViewTag must hold a decimal integer string, which
        // Integer.parseInt converts to the tag.
        if (data != null) {
            LogUtils.t("NovelContentPage", "onPurchaseClick bundle" + data);
            // 一秒防抖
            long curTime = System.currentTimeMillis();
            // Example: clicks at 1000 ms and 1800 ms; the second is dropped because the gap is
            // 800. A click at 2000 ms is taken because the gap equals 1000.
            if (lastPurchaseClickTime == 0 || curTime - lastPurchaseClickTime >= 1000) {
                lastPurchaseClickTime = curTime;
                boolean bAutoBuy = NovelContentPage.sAutoPay;
                int iViewTag = Integer.parseInt(data.getString("ViewTag"));
                // Listeners hear about every accepted tag, including tag 0, before any pay flow
                // starts.
                for (ContentPageBase.PageListener pageListener : pageListeners.values()) {
                    pageListener.onViewTagClick(iViewTag);
                }
                if (iViewTag == 0) {
                    // 开通VIP
                    Bundle bundle_ = new Bundle();
                    bundle_.putInt(MttResources.getString(R.string.novel_vip_key_type), MttResources.getInteger(R.integer.novel_vip_type));
                    bundle_.putBoolean(MttResources.getString(R.string.novel_vip_key_flag), false);
                    FunctionWindowManager.getInstance().startFunctionWindow(106, bundle_);
                    UserBehaviorStat.getInstance().userBehavior("AKN1");
                } else {
                    // Tag 1 sets payType 1, tag 2 sets payType 3 and tag 3 sets payType 2 with
                    // showBookPayPrompt off. Any other non-zero tag starts the flow with the
                    // constructor's defaults.
                    NovelPayFlowController.PayFlowParams szParam = new NovelPayFlowController.PayFlowParams(bookInfo, bookInfo.payChannel);
                    NovelStatistics.getInstance().recordStep(11);
                    if (bAutoBuy) {
                        NovelStatistics.getInstance().recordStep(4);
                    }
                    int iSerialId = data.getInt("SerialId");
                    switch (iViewTag) {
                        // 单章购买
                        case 1: {
                            szParam.payType = 1;
                            szParam.payAuto = bAutoBuy;
                            // Bundle.getInt returns 0 for a missing SerialId, so an absent or
                            // non-positive id falls back to the current serial.
                            if (iSerialId > 0) {
                                szParam.singleSerialId = iSerialId;
                                szParam.currentReadSerialId = iSerialId;
                            } else {
                                szParam.singleSerialId = bookInfo.getCurSerialId();
                                szParam.currentReadSerialId = bookInfo.getCurSerialId();
                            }

                            // 查询章节信息获取章节uuid
                            ChapterInfo chapterInfo = NovelDataManager.getInstance().getChapterInfo(bookInfo.bookId, szParam.singleSerialId);
                            LogUtils.t("NovelContentPage", "chapterInfo:" + chapterInfo);
                            // A non-positive uuid leaves singleChapterId at its default.
                            // onPaySuccess later stores auto-buy only when this id is positive.
                            if (chapterInfo.chapterUuid > 0) {
                                szParam.singleChapterId = chapterInfo.chapterUuid;
                            }
                            break;
                        }
                        // 批量购买
                        case 2:
                            szParam.payType = 3;
                            szParam.payAuto = bAutoBuy;
                            if (iSerialId > 0) {
                                szParam.currentReadSerialId = iSerialId;
                                break;
                            }
                            szParam.currentReadSerialId = bookInfo.getCurSerialId();
                            break;
                        case 3:
                            szParam.payType = 2;
                            szParam.showBookPayPrompt = false;
                            break;
                        default:
                            break;
                    }

                    LogUtils.t("NovelContentPage", "payParam:" + szParam);
                    // This page is the flow's callback, so the outcome comes back through
                    // onPaySuccess or onPayFailure.
                    new NovelPayFlowController(getNovelContext()).startFlow(szParam, getContainer(), this);
                    NovelStatistics.getInstance().recordStep(20);
                }
            }
        }
    }

    @Override
    public void onBookChanged(Bundle data, Object bindData) {
        // The book id is compared before the super call, so bookInfo's id as it stood before the
        // change is compared with the bundle's book_id.
        boolean bIdChanged = !bookInfo.bookId.equals(data.getString("book_id"));
        super.onBookChanged(data, bindData);
        if (bIdChanged) {
            // 当前页面换了书，重新加载章节
            NovelDataManager.getInstance().loadChapters(bookInfo, 0);
        }

        // With a reader already present, the new book's content is fetched on this thread and
        // opened through message 5.
        if (reader != null) {
            initReaderAndNovelData();
        }

        // With the flag back at true, the next first display (reader callback 12) requests chapter
        // buy info again for the new book.
        firstCandisplay = true;

        // 清空章节购买信息
        chapterBuys = new ChapterBuyInfo[0];
    }

    /**
     * Cancels any running verification and starts one that reports by sending msg. The download
     * paths pass message 16. When the data manager returns a task, the shared loadingView shows
     * the verifying text as loading type 1. A VerifyTaskObserver adds the percentage. back() uses
     * type 1 to cancel. When no task is returned, no loading view is shown.
     */
    void handleVerifyMessage(Message msg) {
        LogUtils.t("NovelContentPage", "novelpiling msg:" + msg.what + ", msg.obg:" + msg.obj);
        if (verifyTask != null) {
            verifyTask.cancel();
        }
        verifyTask = NovelDataManager.getInstance().verifyCacheForDownload(bookInfo, msg, null);
        LogUtils.t("NovelContentPage", "mVerifyTask:" + verifyTask);
        if (verifyTask != null) {
            if (loadingView == null) {
                loadingView = new ProgressDialog(ContextHolder.getAppContext(), getNovelContext());
                loadingView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            }
            loadingView.setup(1, MttResources.getString(R.string.novel_verifying_cache),
                    MttResources.getColor(R.color.novel_loading_fg), MttResources.getColor(R.color.novel_loading_bg), 1);
            setLoadingView(loadingView, true, (byte) 1);
            verifyTask.addObserver(new VerifyTaskObserver(loadingView));
        }
    }

    /**
     * Attaching first removes every child from the view's current parent, not only this view, and
     * then adds the view to this page. Detaching removes it. loadingAttached and loadingType
     * record the latest call for back(). A null view changes nothing, not even the recorded state.
     */
    @Override
    public void setLoadingView(View loading, boolean attach, byte loadingType) {
        StatTracer.getInstance().trace(883);

        if (loading != null) {
            if (attach) {
                if (loading.getParent() != null && loading.getParent() instanceof ViewGroup) {
                    ((ViewGroup) loading.getParent()).removeAllViews();
                }
                addView(loading);
            } else {
                removeView(loading);
            }
            loadingAttached = attach;
            this.loadingType = loadingType;
        }
    }

    /**
     * Dispatches data-layer events by msg.type. Type 1 copies latest-chapter fields from a shelf
     * reply; type 2 handles this book's content replies by request type; 10 sends check content to
     * the reader; 6 and 7 handle chapter-list reloads and chapter data; 11 applies book updates;
     * 18 with fetch action 302 sets paid counts. Types 23, 29, 32, 34 and 43 reload chapters, post
     * info, ad policy, ad info and quan state.
     */
    public void onChapterUiEvent(NovelMessage msg) {
        LogUtils.t("NovelContentPage", "onNovelDataCallBack:" + msg);
        if (msg.type == 1 && msg.data instanceof GetShelfDataRsp) {
            GetShelfDataRsp shelfRsp = (GetShelfDataRsp) msg.data;
            // A result code of 1 or an empty book list leaves bookInfo unchanged.
            if (shelfRsp == null || shelfRsp.vUserBooks == null || shelfRsp.iResult == 1 || shelfRsp.vUserBooks.isEmpty()) {
                return;
            }

            String bookId = bookInfo.bookId;
            int bookType = bookInfo.bookType;
            for (UserBookInfo userBook : shelfRsp.vUserBooks) {
                // 找到当前阅读的书籍
                if (bookType == userBook.iBookType && bookId.equals(userBook.stBook.sBookId)) {
                    bookInfo.serialStatus = userBook.stBook.serialStatus;
                    bookInfo.lastSerialTime = userBook.stBook.lastSerialTime;
                    bookInfo.lastSerialName = userBook.stBook.lastSerialName;
                    bookInfo.updateInfo = userBook.stBook.updateInfo;
                    // When stLastSerial is present its uuid, name and time win over the fields
                    // copied from stBook just above.
                    if (userBook.stBook.stLastSerial != null) {
                        bookInfo.lastSerialUuid = userBook.stBook.stLastSerial.uuid;
                        bookInfo.lastSerialName = userBook.stBook.stLastSerial.name;
                        bookInfo.lastSerialTime = userBook.stBook.stLastSerial.time;
                    }
                }
            }
        }
        if (msg.type == 2 && bookInfo.bookId.equals(msg.bookId)) { // replies for other books are theirs
            LogUtils.t("NovelContentPage", "onBookContentResponse:" + msg.success + ", time:" + System.currentTimeMillis() + ", "
                    + msg.bookId + "-" + msg.serialId + " getConType=" + msg.requestType + "," + bookInfo.getCurSerialId());
            StatReporter contentStat = new StatReporter(4, bookInfo.bookId + "-" + msg.serialId);
            // Only reportable requests from source 0 or 1 are logged. The result is "1" only when
            // the reply succeeded with an OptContentRsp. A success with other data gets code 16,
            // and a failure gets error 16 with retCode.
            if (NovelQuanRequester.isReportable(msg)) {
                int requestSource = Integer.MIN_VALUE;
                if (msg.request != null) {
                    requestSource = msg.request.source;
                }
                if (requestSource == 0 || requestSource == 1) {
                    NovelStatLogger stat2 = new StatReporter(2, msg.bookId + "-" + msg.serialId)
                            .book(msg.bookId, msg.serialId, bookInfo.copyright);
                    boolean bSuc = msg.success && msg.data instanceof OptContentRsp;
                    String resultStr = bSuc ? "1" : "0";
                    if (!bSuc) {
                        if (msg.success) {
                            stat2.code("16");
                        } else {
                            stat2.error(16, msg.retCode, "WUP_REQUEST_UPDATE_CONTENT");
                        }
                    }
                    // contentStat takes its code and detail from stat2, so both reports carry the
                    // same outcome.
                    contentStat.code(stat2.getValue("error_code")).detail(stat2.getValue("error_detail"))
                            .chapter(Integer.valueOf(msg.serialId), NovelDataManager.getInstance()).report(resultStr);
                    stat2.report(resultStr);
                }
            }
            // 取章节
            if (msg.requestType == 100) {
                if (msg.success && msg.data instanceof OptContentRsp) {
                    OptContentRsp contentRsp = (OptContentRsp) msg.data;
                    if (contentRsp.vecContent != null) {
                        for (BookSerialContent serialContent : contentRsp.vecContent) {
                            if (serialContent != null && serialContent.stSerialInfo != null && serialContent.stContent != null) {
                                LogUtils.t("NovelContentPage", "onOptContent serial:" + serialContent.stSerialInfo.iSerialId + ","
                                        + serialContent.stContent.sContentId + "," + serialContent.stSerialInfo.sSerialName);
                            }
                        }
                    }
                    // 当前阅读章节才打开
                    if (msg.serialId == bookInfo.getCurSerialId() || msg.serialId == pendingMissingSerial) {
                        // The open moves to message 1 with openMode in arg1 and the serial in
                        // arg2. Removing the id from failedSerialMap means a later failure for it
                        // no longer shows the paid-content text.
                        if (failedSerialMap.containsKey(msg.serialId)) {
                            failedSerialMap.remove(Integer.valueOf(msg.serialId));
                        }
                        Message reqMsg = uiHandler.obtainMessage(1);
                        reqMsg.obj = contentRsp;
                        reqMsg.arg1 = openMode;
                        reqMsg.arg2 = msg.serialId;
                        uiHandler.sendMessage(reqMsg);
                    }
                } else {
                    if (msg.request != null && msg.request.source == 0) {
                        if (msg.success) {
                            contentStat.code("16");
                        } else {
                            contentStat.error(16, msg.retCode, "WUP_REQUEST_UPDATE_CONTENT");
                        }
                        contentStat.chapter(Integer.valueOf(msg.serialId), NovelDataManager.getInstance()).report("0");
                    }

                    // checkCacheFile with delay 1 does anything only while needCacheCheck is still
                    // set. Message 2 then shows the error page with the reply's retCode in arg2.
                    checkCacheFile(Integer.valueOf(1));
                    Message reqMsg = uiHandler.obtainMessage(2);
                    reqMsg.arg1 = msg.serialId;
                    reqMsg.arg2 = msg.retCode;
                    uiHandler.sendMessage(reqMsg);
                }
            } else if (msg.requestType == 104) {
                // Request type 104 opens the first returned chapter through message 1 with arg1 0,
                // so no word jump. Any failure hides loading and shows the network toast.
                if (msg.success && msg.data != null) {
                    if (msg.data instanceof OptContentRsp) {
                        OptContentRsp contentRsp = (OptContentRsp) msg.data;
                        Message reqMsg = uiHandler.obtainMessage(1);
                        reqMsg.obj = contentRsp;
                        reqMsg.arg1 = 0;
                        reqMsg.arg2 = msg.serialId;
                        uiHandler.sendMessage(reqMsg);
                    }
                } else {
                    hideLoading(false);
                    MttToaster.showToast(R.string.novel_network_unavailable, 0);
                }
            } else if (msg.requestType == 101) {
                // A preload result. The reader always gets action 20 with ChapterID and State,
                // plus the content keys when the first returned chapter converts. failDetail
                // records why no content was found, for the stat further down.
                LogUtils.t("NovelContentPageReader", "onCacheComplete curSerialId:" + msg.serialId);
                Bundle data = new Bundle();
                data.putInt("ChapterID", msg.serialId);
                data.putBoolean("State", msg.success);
                NovelContentInfo bookContent = null;
                String failDetail = null;
                if (msg.data instanceof OptContentRsp) {
                    OptContentRsp contentRsp = (OptContentRsp) msg.data;
                    if (contentRsp.vecContent != null && contentRsp.vecContent.size() > 0) {
                        BookSerialContent serialContent = contentRsp.vecContent.get(0);
                        if (serialContent != null) {
                            bookContent = ContentConverter.toContentInfo(serialContent, msg.bookId, 0);
                        } else {
                            failDetail = "vecContent[0]=null";
                        }
                    } else {
                        failDetail = "vecContent.size=0";
                    }
                } else {
                    failDetail = "rspPackage=" + (msg.data == null ? "null" : msg.data.getClass().getSimpleName());
                }
                if (bookContent != null) {
                    // 加载数据给reader
                    sendDataToBundle(bookContent, msg.bookId, msg.realSerialId > 0 ? msg.realSerialId : msg.serialId, 0, data,
                            Boolean.valueOf(false));
                }
                if (reader != null) {
                    reader.doAction(20, data, null);
                }

                // A failed preload hides loading. The network toast appears only when the message
                // asks for a tip and the device is offline.
                if (!msg.success) {
                    hideLoading(true);
                    if (msg.showTip && !Apn.isNetworkConnected()) {
                        MttToaster.showToast(R.string.novel_network_unavailable, 0);
                    }
                }

                // Only source 0 requests with a missing or failed result are reported. Without
                // showTip the pending stat is cancelled, so silent preloads leave no failure
                // record.
                if (msg.request != null && msg.request.source == 0 && (bookContent == null || !msg.success)) {
                    if (msg.showTip) {
                        if (msg.success) {
                            contentStat.code("16").setExtraInfo(failDetail);
                        } else {
                            contentStat.error(16, msg.retCode, "WUP_REQUEST_UPDATE_CONTENT");
                        }
                        contentStat.chapter(Integer.valueOf(msg.serialId), NovelDataManager.getInstance()).report("0");
                    } else {
                        contentStat.cancel();
                    }
                }
            }
        } else if (msg.type == 10) {
            // 书籍内容校验回调
            LogUtils.t("NovelContentPage", "onBookConCheck:" + msg.success + ", callBack.conSerialId:" + msg.serialId);
            LogUtils.t("NovelContentPage", "onBookConCheck:" + System.currentTimeMillis());
            // Only the first returned chapter is sent, with post info, ads and its content,
            // through action 34 keyed by the message's serial. vecContent is dereferenced, so the
            // reply must carry a list.
            if (msg.data instanceof OptContentRsp) {
                OptContentRsp contentRsp = (OptContentRsp) msg.data;
                LogUtils.t("NovelContentPage", "onBookConCheck content size:" + contentRsp.vecContent.size());
                if (contentRsp.vecContent.size() > 0) {
                    NovelContentInfo bookContent = ContentConverter.toContentInfo(contentRsp.vecContent.get(0),
                            contentRsp.sBookId, 0);
                    Bundle data = new Bundle();
                    int serialId = msg.serialId;
                    data.putInt("ChapterID", serialId);
                    data.putString("Title", bookContent.chapterName);
                    putPostInfoToBundle(data, serialId);
                    putAdsToBundle(data, serialId);
                    LogUtils.t("NovelContentPage", "onBookConCheck bundle:" + data + ", myReader:" + (reader != null));
                    // Logs at most the first 7 characters, or "is blank" for empty content.
                    LogUtils.t("NovelContentPage", "onBookConCheck content:"
                            + (!TextUtils.isEmpty(bookContent.content)
                            ? bookContent.content.substring(0, Math.min(7, bookContent.content.length())) : "is blank"));
                    data.putString("Content", bookContent.content);
                    if (reader != null) {
                        reader.doAction(34, data, null);
                    }
                }
            }
        } else if (msg.type == 6) {
            // 重载章节列表
            boolean isNetData = msg.fromNetwork;
            LogUtils.t("NovelContentPage", "TYPE_NOVEL_CHAPTER_UI callBack.success:" + msg.success
                    + ", dataFromNet:" + isNetData + ", diff:" + msg.chapterDiff + ", chpId:" + msg.chapterId
                    + ", this:@" + Integer.toHexString(hashCode()));
            // A network reply ends loading state 1 even when it failed, so the loading view does
            // not hang after an error.
            if (isNetData && chapterUiState == 1) {
                hideLoading(false);
                chapterUiState = 0;
            }
            // On a successful network reload for this book, a positive chapterId moves the current
            // serial. The reader gets the new total, ReopenAs when the list changed, post info,
            // ads and ChapterID. Each chapter whose check was recorded false is then checked again
            // one at a time.
            if (msg.success && isNetData && bookInfo.bookId.equals(msg.bookId)) {
                if (msg.chapterId > 0) {
                    bookInfo.setCurSerialId(msg.chapterId);
                }
                LogUtils.t("NovelContentPage", "TYPE_NOVEL_CHAPTER_UI num:" + bookInfo.serialNum);
                Bundle data = new Bundle();
                data.putInt("TotalChapter", bookInfo.serialNum);
                // 章节变更时跳转章节
                if (msg.chapterDiff) {
                    data.putInt("ReopenAs", bookInfo.getCurSerialId());
                }
                putPostInfoToBundle(data, bookInfo.getCurSerialId());
                putAdsToBundle(data, bookInfo.getCurSerialId());
                data.putInt("ChapterID", bookInfo.getCurSerialId());
                if (reader != null) {
                    reader.doAction(34, data, null);
                }
                // 检测未校验的章节内容
                LogUtils.t("NovelContentPage", "TYPE_NOVEL_CHAPTER_UI mContentCheckMap:" + contentCheckMap);
                if (contentCheckMap.size() > 0 && contentCheckMap.containsValue(false)) {
                    for (Integer serial : contentCheckMap.keySet()) {
                        if (!contentCheckMap.get(serial).booleanValue()) {
                            checkReviseContent(bookInfo.bookId, serial.intValue(), serial.intValue());
                        }
                    }
                }
            }
        } else if (msg.type == 7) {
            // 书籍章节数据获取回调
            LogUtils.t("NovelContentPage", "TYPE_NOVEL_CHAPTER_DATA callBack.success:" + msg.success + ", dataFromNet:" + msg.fromNetwork);
            // A network success for this book updates serialNum. A reply for another book returns
            // before the cache check, leaving needCacheCheck set.
            if (msg.success && msg.fromNetwork) {
                // 避免更新错书籍
                if (!bookInfo.bookId.equals(msg.bookId)) {
                    return;
                }

                LogUtils.t("NovelContentPage", "old serialNum:" + bookInfo.serialNum);
                LogUtils.t("NovelContentPage", "callBack.serialNum:" + msg.serialNum);
                bookInfo.serialNum = msg.serialNum;
            }
            // While online, the check waits for network data: a local reply returns and keeps
            // needCacheCheck for the next reply. Offline, a local reply is enough. During a
            // running download the flag is still cleared, so the check is skipped rather than
            // postponed. Otherwise the previous verification is cancelled (stage chpdata) and a
            // new one with filter 150 reports as message 17.
            if (needCacheCheck) {
                boolean bNetConnected = Apn.isNetworkConnected();
                if (bNetConnected && !msg.fromNetwork) {
                    return;
                }
                needCacheCheck = false;
                NovelOfflineInfo cacheInfo = NovelOfflineManager.getInstance().getOfflineInfo(bookInfo.bookId);
                if ((cacheInfo != null && cacheInfo.state == 1) || NovelDataManager.getInstance().isDownloading(bookInfo.bookId)) {
                    LogUtils.t("NovelContentPage", "缓存下载中，不能进行缓存校验，已清除校验标志 " + cacheInfo);
                } else {
                    LogUtils.t("NovelContentPage", "尝试启动离线缓存校验流程(TYPE_NOVEL_CHAPTER_DATA)");
                    if (verifyTask != null) {
                        new CacheStatLogger(bookInfo).setReason(Integer.valueOf(1)).setStage("chpdata").report("fail");
                        verifyTask.cancel();
                    }
                    new CacheStatLogger(bookInfo).put("con_rg", Integer.valueOf(bookInfo.copyright));
                    verifyTask = NovelDataManager.getInstance().verifyCacheForDownload(bookInfo, uiHandler.obtainMessage(17), Integer.valueOf(150));
                }
            }
        } else if (msg.type == 11) {
            LogUtils.t("NovelContentPage", "TYPE_NOVEL_NOVEL_INFO_DATA success=" + msg.success);
            // For each returned book matching this id, the book manager updates bookInfo. When the
            // chapter count grew and a reader exists, the reader gets the new total and finish
            // tips for the read chapter. If the read serial equals the old count, the next chapter
            // is preloaded at high priority. E.g. a count of 20 becoming 22 while reading 20
            // preloads 21.
            if (msg.success && msg.data != null) {
                Map mapBooks = ((GetInfoDataRsp) msg.data).mapBooks;
                if (mapBooks != null && !mapBooks.isEmpty()) {
                    for (String url : (Set<String>) mapBooks.keySet()) {
                        UserBookInfo userBook = (UserBookInfo) mapBooks.get(url);
                        if (userBook != null && bookInfo.bookId.equals(userBook.stBook.sBookId)) {
                            int iSerialNum = bookInfo.serialNum;
                            getNovelContext().getBookManager().update(bookInfo, userBook, msg.bookType, 0);
                            bookInfo.bookType = msg.bookType;
                            if (reader != null && bookInfo.serialNum > iSerialNum) {
                                int iSerialId = bookInfo.getReadSerialId();
                                // 有新章节时通知reader，正在读最后一章则预读下一章
                                Bundle data = new Bundle();
                                data.putInt("TotalChapter", bookInfo.serialNum);
                                data.putInt("ChapterID", iSerialId);
                                putFinishTipsToBundle(data, iSerialId);
                                reader.doAction(34, data, null);
                                LogUtils.t("NovelContentPage", "小说有更新，通知reader bundle=" + data
                                        + (iSerialId == iSerialNum ? "，预读下一章" : ""));

                                if (iSerialId == iSerialNum) {
                                    preloadChapter(iSerialId + 1, true);
                                }
                            }
                        }
                    }
                }
            }
        } else if (msg.type == 18 && msg.fetchAction == 302) {
            LogUtils.t("NovelContentPage", "TYPE_NOVEL_WX_CHAPS_PAYED_DATA : TYPE_GET_PAYED_OFFLINE_NATIVE:" + msg.success);
            // payedCount becomes the list size plus buyBaseline, with 0 when buyBaseline is null.
            // E.g. 5 paid entries with a baseline of 3 give 8. This replaces the provisional value
            // set before startPurchaseBookCache.
            if (msg.success) {
                ArrayList payedList = (ArrayList) msg.data;
                if (payedList != null) {
                    LogUtils.t("NovelContentPage", "TYPE_NOVEL_WX_CHAPS_PAYED_UI chapPayInfos:" + payedList.size());
                    Long lBuyBaseline = bookInfo.buyBaseline;
                    int iBaseNum = lBuyBaseline != null ? (int) lBuyBaseline.longValue() : 0;
                    bookInfo.payedCount = payedList.size() + iBaseNum;
                }
            }
        } else if (msg.type == 23) {
            LogUtils.t("NovelContentPage", "TYPE_NOVEL_GET_CON_NO_ANCHOR");
            // The data layer reported a content reply without an anchor, so the chapter list is
            // reloaded from the first chapter.
            NovelDataManager.getInstance().loadChapters(bookInfo, 0);
        } else if (msg.type == 29) {
            LogUtils.t("NovelContentPage", "TYPE_NOVEL_QUAN_POST_INFO_UI bookId:" + msg.bookId);
            if (!msg.bookId.equals(bookInfo.bookId)) {
                LogUtils.t("NovelContentPage", "TYPE_NOVEL_QUAN_POST_INFO_UI book changed");
            } else {
                // Only the read chapter and its neighbours, clamped to 1..serialNum, are
                // refreshed. A chapter is sent only when its uuid is positive and is a key in the
                // reply map. putPostInfoToBundle reads the post info again from the data manager,
                // so the bundle carries that value and finish tips rather than the map entry.
                int startId = Math.max(1, bookInfo.getReadSerialId() - 1);
                int endId = Math.min(bookInfo.serialNum, bookInfo.getReadSerialId() + 1);
                Map postInfos = ((getBookQuanPostInfoRsp) msg.data).mapPostInfos;
                LogUtils.t("NovelContentPage", "TYPE_NOVEL_QUAN_POST_INFO_UI postRsp.mapPostInfos size:" + postInfos.size());
                LogUtils.t("NovelContentPage", "TYPE_NOVEL_QUAN_POST_INFO_UI startId:" + startId + "|endId:" + endId);
                for (int i = startId; i <= endId; ++i) {
                    // 查询章节信息获取章节uuid
                    ChapterInfo chapterInfo = NovelDataManager.getInstance().getChapterInfo(msg.bookId, i);
                    LogUtils.t("NovelContentPage", "TYPE_NOVEL_QUAN_POST_INFO_UI chapterInfo.chapterUuid:" + chapterInfo.chapterUuid);
                    if (chapterInfo.chapterUuid > 0 && postInfos.containsKey(chapterInfo.chapterUuid)) {
                        QuanPostInfo postInfo = (QuanPostInfo) postInfos.get(chapterInfo.chapterUuid);
                        if (postInfo != null) {
                            Bundle data = new Bundle();
                            data.putInt("ChapterID", i);
                            putPostInfoToBundle(data, i);
                            LogUtils.t("NovelContentPage", "TYPE_NOVEL_QUAN_POST_INFO_UI chapter name:" + chapterInfo.chapterName
                                    + "|chapter id:" + chapterInfo.chapterId);
                            LogUtils.t("NovelContentPage", "TYPE_NOVEL_QUAN_POST_INFO_UI post name:" + postInfo.sPostName
                                    + "|post count:" + postInfo.iPostCount);
                            if (reader != null) {
                                reader.doAction(34, data, null);
                            }
                        }
                    }
                }
            }
        } else if (msg.type == 32) {
            LogUtils.t("NovelContentPage", "TYPE_NOVEL_GET_AD_POLICY_UI :" + msg.success);
            if (msg.success) {
                LogUtils.t("NovelContentPage", "TYPE_NOVEL_GET_AD_POLICY_UI");
                getNovelContext().getAdManager().getAdPolicy(bookInfo.getReadSerialId(), bookInfo.bookId);
            }
        } else if (msg.type == 34) {
            LogUtils.t("NovelContentPage", "TYPE_NOVEL_GET_AD_INFO_UI");
            // For the read chapter and its neighbours that have a policy, ads reach the reader
            // only when putAdsToBundle set ShowAD. Otherwise code 17 is reported, which also
            // covers a missing reader.
            int startId = Math.max(1, bookInfo.getReadSerialId() - 1);
            int endId = Math.min(bookInfo.serialNum, bookInfo.getReadSerialId() + 1);
            for (int i = startId; i <= endId; ++i) {
                if (getNovelContext().getAdManager().getAdPolicy(i, bookInfo.bookId) != null) {
                    Bundle data = new Bundle();
                    data.putInt("ChapterID", i);
                    putAdsToBundle(data, i);
                    LogUtils.t("NovelContentPage", "bundle:" + data);
                    if (reader != null && data.containsKey("ShowAD")) {
                        reader.doAction(34, data, null);
                    } else {
                        new StatReporter(8, bookInfo.bookId + "-" + i).code("17").report("0");
                    }
                }
            }
        } else if (msg.type == 43) {
            LogUtils.t("NovelContentPage", "TYPE_NOVEL_QUAN_INFO_UI");
            // A successful quan reply refreshes the toolbar only when toolbar actions exist.
            if (msg.success && toolbarActions != null) {
                toolbarActions.refreshQuan(bookInfo.bookId);
            }
        }
    }

    @Override
    protected void onReaderLoaded(NovelContentInfo contentInfo, int curSerialId, Boolean bCallByActive) {
        // Runs through message 4 after the worker in initReaderAndNovelData loads the reader. With
        // content it opens the chapter, jumping to the saved word only when openMode is 1. File
        // books also get the chapter total. Without content, a file book waits for parsing and any
        // other book opens with no content, which shows loading. The load time is recorded last in
        // every case.
        LogUtils.t("NovelContentPage", "afterReaderLoad");
        super.onReaderLoaded(contentInfo, curSerialId, bCallByActive);
        if (contentInfo != null) {
            openCurrentChapter(contentInfo, curSerialId, false, true, true, openMode == 1, bCallByActive);
            // 稍后校验当前章节及下一章内容
            Message msgPreLoad = uiHandler.obtainMessage(19, bookInfo.getCurSerialId(), bookInfo.getCurSerialId() + 1, bookInfo.bookId);
            uiHandler.sendMessageDelayed(msgPreLoad, 500);

            if (fileType == 1) {
                Bundle data = new Bundle();
                data.putInt("TotalChapter", bookInfo.serialNum);
                if (reader != null) {
                    reader.doAction(34, data, null);
                }
                // A file book with a saved position still needs its chapters parsed.
                // pendingOpenChapter makes onChaptersDivided open the chapter once parsing is
                // done.
                if (useSavedPosition) {
                    pendingOpenChapter = true;
                    getNovelContext().getTxtParser().parse(bookInfo, this);
                }
            }
        } else if (fileType == 1) {
            // 文件书籍等章节解析完成后再打开
            pendingOpenChapter = true;
            getNovelContext().getTxtParser().parse(bookInfo, this);
        } else {
            openCurrentChapter(null, curSerialId, false, true, true, openMode == 1, bCallByActive);
        }
        lastReaderLoadTime = System.currentTimeMillis();
    }

    void openCurrentChapter(NovelContentInfo contentInfo, int curSerialId, boolean showLoadingDialog, boolean showLoadingView,
            boolean needCheck, boolean bJumpWordPosi, Boolean byActive) {
        // With content, the result of openContentByReader decides success. Without content the
        // call only shows loading and counts as success, leaving the open to a later content
        // reply.
        boolean openOk = true;
        StatTracer.getInstance().trace(880);
        LogUtils.t("NovelContentPage", "openCurrentCapter info:" + contentInfo + ", serailId:" + curSerialId + ", showLoadingDialog:" + showLoadingDialog
                + ", isCheck:" + needCheck + ", useWordPosi:" + bJumpWordPosi);
        LogUtils.t("NovelContentPagenovel_performance", "openCurrentCapter:" + (System.currentTimeMillis() - NovelProxyActivity.time));
        NovelProxyActivity.time = System.currentTimeMillis();
        if (contentInfo != null) {
            LogUtils.t("NovelContentPagenovel_performance", "openCurrentCapter step 1:" + (System.currentTimeMillis() - NovelProxyActivity.time));
            NovelProxyActivity.time = System.currentTimeMillis();
            openOk = openContentByReader(contentInfo, curSerialId, false, bJumpWordPosi, byActive);
        } else {
            LogUtils.t("NovelContentPage", "request book content start:" + System.currentTimeMillis());
            // With no content: showLoadingDialog shows loading type 1 with a 500 ms value, otherwise
            // showLoadingView shows type 0 immediately. With neither flag set, no loading is shown.
            if (showLoadingDialog) {
                showLoading(1, 500);
            } else if (showLoadingView) {
                showLoading(0, 0);
            }
        }

        // A failed open, such as a missing reader, hides any loading left by an earlier step.
        if (!openOk) {
            LogUtils.t("NovelContentPage", "openCurrentCapter step 4");
            hideLoading(false);
        }
    }

    /**
     * Fills the reader bundle for one chapter. ChapterID and TotalChapter are written only when
     * positive. FakeType, ChapterName, Content and Price come next, then post info and ads unless
     * byActive, then ChapterType from the pay state. A copy is saved per serial for the window
     * snapshot. byActive is unboxed and must not be null.
     */
    void sendDataToBundle(NovelContentInfo contentInfo, String szBookId, int iSerialId,
            int num, Bundle data, Boolean byActive) {
        StatTracer.getInstance().trace(876);
        LogUtils.t("NovelContentPage", "sendDataToBundle num:" + num + ", info:" + contentInfo + "," + byActive);
        if (iSerialId > 0) {
            data.putInt("ChapterID", iSerialId);
        }
        if (num > 0) {
            data.putInt("TotalChapter", num);
        }
        if (contentInfo != null) {
            // FakeType is 0 when the data manager judges the text real content and 1 otherwise.
            data.putInt("FakeType", NovelDataManager.getInstance().isRealContent(contentInfo.content) ? 0 : 1);
            // 章节名为空时用书名
            data.putString("ChapterName", !TextUtils.isEmpty(contentInfo.chapterName) ? contentInfo.chapterName : bookInfo.bookName);
            data.putString("Content", contentInfo.content);
            // Price is the raw price times the book's rate, divided by priceUnit and floored. The
            // member price is used only when price is not positive, and no Price key is written
            // when both are non-positive. E.g. price 30, rate 100 and priceUnit 1000 give Price 3.
            int iPrice = NovelDataManager.getInstance().getPriceRate(szBookId);
            if (contentInfo.price > 0) {
                data.putInt("Price", (int) Math.floor(contentInfo.price * iPrice / getNovelContext().priceUnit));
            } else if (contentInfo.memberPrice > 0) {
                data.putInt("Price", (int) Math.floor(contentInfo.memberPrice * iPrice / getNovelContext().priceUnit));
            }
            LogUtils.t("NovelContentPage", "TYPE_NOVEL_QUAN_POST_INFO_UI Bundle name:" + contentInfo.chapterName + "|Bundle id:" + iSerialId);
            if (!byActive) {
                putPostInfoToBundle(data, iSerialId);
            }
            // The statistics price is always computed from price, so a member-priced chapter
            // records the price field's own value.
            NovelStatistics.getInstance().price = (int) Math.floor(iPrice * contentInfo.price / getNovelContext().priceUnit);
            NovelStatistics.getInstance().priceType = 1;
        } else {
            data.putString("ChapterName", bookInfo.bookName);
            data.putString("Content", "");
        }

        if (!byActive) {
            putAdsToBundle(data, iSerialId);
        }

        // For content with a pay return code: logged in, payType 1 or 3 gives 1, payType 2 gives 2
        // and anything else 0; logged out, payType 1 or 3 gives 3, payType 2 gives 4 and anything
        // else 0. Content without a pay code always gets 0.
        if (contentInfo != null && ContentConverter.isPayRetCode(contentInfo.retCode)) {
            if (AccountManager.getInstance().isUserLogined()) {
                if (bookInfo.payType != 1 && bookInfo.payType != 3) {
                    if (bookInfo.payType == 2) {
                        data.putInt("ChapterType", 2);
                    } else {
                        data.putInt("ChapterType", 0);
                    }
                } else {
                    data.putInt("ChapterType", 1);
                }
            } else if (bookInfo.payType != 1 && bookInfo.payType != 3) {
                if (bookInfo.payType == 2) {
                    data.putInt("ChapterType", 4);
                } else {
                    data.putInt("ChapterType", 0);
                }
            } else {
                data.putInt("ChapterType", 3);
            }
            LogUtils.t("NovelContentPage", "bookId:" + bookInfo.bookId + "|payType:" + bookInfo.payType);
        } else {
            data.putInt("ChapterType", 0);
        }

        // 保存最近章节的bundle数据
        if (iSerialId > 0) {
            // The reader keeps the original bundle. The copy carries book_bundle_save and goes
            // through saveNovelBundle's pruning.
            Bundle cCopy = (Bundle) data.clone();
            cCopy.putBoolean("book_bundle_save", true);
            saveNovelBundle(iSerialId, cCopy);
        }
    }

    @Override
    public void onPaySuccess(NovelPayFlowController.PayFlowParams param) {
        // Auto-buy is stored only when a single chapter uuid was bought, and a positive
        // singleSerialId moves the page to that chapter. Putting the current serial in
        // failedSerialMap means a failed reload shows the paid-content text. The reload uses a
        // loading dialog and passes payByUser true.
        LogUtils.t("NovelContentPage", "onNovelPayFlowComplete param:" + param);
        if (param.singleChapterId > 0) {
            bookInfo.autoBuy = param.payAuto ? 1 : 0;
        }
        if (param.singleSerialId > 0) {
            bookInfo.setCurSerialId(param.singleSerialId);
        }
        failedSerialMap.put(bookInfo.getCurSerialId(), true);
        requestCurrentChapter(true, false, true, false, true);
        for (ContentPageBase.PageListener pageListener : pageListeners.values()) {
            pageListener.onPayFlowFinished();
        }
    }

    @Override
    public void onPayFailure(NovelPayFlowController.PayFlowParams arg0, NovelPayFlowController.PayResult arg1) {
        for (ContentPageBase.PageListener pageListener : pageListeners.values()) {
            pageListener.onPayFlowFinished();
        }
    }

    @Override
    protected void onChapterBuyClicked(String globalId) {
        if (getContainer() instanceof NovelContainer) {
            for (ChapterBuyInfo buy : chapterBuys) {
                if (StringUtils.isStringEqual(globalId, buy.title)) {
                    NovelInterfaceImpl.getInstance().sContext.loadingHelper.showLoading(false, 300L);
                    Bundle data = new Bundle();
                    data.putBoolean("key_deepreading", false);
                    NovelOpener.open(buy.target, buy.extra, (NovelWindow) getContainer(), data);

                    UserBehaviorStat.getInstance().userBehavior("AKH56");
                    if (buy.showFlag) {
                        buy.showFlag = false;
                        // 清除购买标志
                        getNovelContext().getChapterBuyManager().clearFlag(buy);
                        updateDownloadState();
                    }
                    return;
                }
            }
            return;
        }
    }

    public void onChaptersDivided(String szDocId, int ret) {
        // 0 and -1 count as success. A positive ret is a string resource id shown as the error
        // text. Other negative values are ignored.
        if (ret != 0 && ret != -1) {
            if (ret > 0) {
                // 解析出错
                showError(MttResources.getString(ret), R.drawable.novel_error_icon, true);
                hideLoading(true);
            }
        } else {
            // 章节解析成功，重置章节信息
            NovelInfo info = NovelDataManager.getInstance().getNovelInfo(bookInfo.bookId, 2, 0);
            if (info != null) {
                bookInfo.serialNum = info.serialNum;
                bookInfo.lastSerialUuid = info.lastSerialUuid;
                bookInfo.lastSerialTime = info.lastSerialTime;
                bookInfo.serialStatus = info.serialStatus;
            }

            if (reader != null) {
                // 自动打开正在阅读的章节
                if (pendingOpenChapter) {
                    int openSerialId = bookInfo.getCurSerialId();
                    LogUtils.t("NovelContentPage", "已解析出部分章节内容，即将打开章节 serialId=" + openSerialId);
                    NovelContentInfo contentInfo = NovelDataManager.getInstance().getContent(
                            openSerialId, bookInfo, false, 0, "", 110, 0, false, false, true, null);
                    if (contentInfo != null) {
                        openCurrentChapter(contentInfo, openSerialId, false, true, true, true, Boolean.valueOf(false));
                        hideLoading(true);

                        pendingOpenChapter = false;
                    }
                }

                // The reader gets the total on every successful call, even when no chapter was
                // opened.
                Bundle data = new Bundle();
                data.putInt("TotalChapter", bookInfo.serialNum);
                reader.doAction(34, data, null);
            } else {
                LogUtils.t("NovelContentPage", "onChaptersDivided(" + szDocId + ", " + ret + ") reader=null");
            }

            if (chapterListView != null) {
                // The chapter list is refreshed only on success; failed parses leave it as it was.
                chapterListView.update(bookInfo.getCurSerialId(), bookInfo.serialNum, true, false);
            }
        }
    }

    /**
     * Skips the confirmation and goes straight to the download path with a new stat logger and the
     * current offline info.
     */
    void downloadBookWithoutDialog(List<Integer> iSerialIds, String szPreTip, String[] szButtonText, int iEstimateSize,
            OfflineDownloader callback) {
        LogUtils.t("NovelContentPage", "downloadBookWhitoutDialog:");
        downloadBookWithDialog(iSerialIds, szPreTip, new CacheStatLogger(bookInfo),
                getNovelContext().getCacheManager().getOfflineInfo(bookInfo.bookId), callback);
    }

    public void requestCurrentChapter(boolean showLoadingDialog, boolean showLoadingView, boolean isCheck, boolean words,
            boolean payByUser) {
        LogUtils.t("NovelContentPage", "showLoadingDialog:" + showLoadingDialog + ", showLoadingView:" + showLoadingView
                + ", isCheck:" + isCheck + ", words:" + words + ", payByUser:" + payByUser);
        int curSerialId = bookInfo.getCurSerialId();
        if (!isTxtBook) {
            new StatReporter(4, bookInfo.bookId + "-" + curSerialId).book(bookInfo.bookId, curSerialId, bookInfo.copyright)
                    .put("req_src", reqSource);
        }
        NovelContentInfo contentInfo = NovelDataManager.getInstance()
                .getContent(curSerialId, bookInfo, true, 0, "", 100, 0, payByUser, false, true, null);
        if (contentInfo == null) {
            pendingMissingSerial = curSerialId;
        }
        openCurrentChapter(contentInfo, curSerialId, showLoadingDialog, showLoadingView, isCheck, words, Boolean.valueOf(false));
    }

    public void setChapterBuys(ChapterBuyInfo[] chapterBuys) {
        // Stores the given array itself and updates the toolbar flag from it at once; a null array
        // makes updateDownloadState return early.
        this.chapterBuys = chapterBuys;
        updateDownloadState();
    }

    /**
     * True when the content is older than its allowed age. The last iCheckContentLastN chapters
     * (10 when 0, written back into the shared config) use lCheckContentLastNValidTime seconds, 10
     * minutes when 0; others use lCheckContentOtherValidTime, one day when 0. A null config gives
     * false. Null content counts as age 0. E.g. serial 92 of 100: 92 >= 90, so content 11 minutes
     * old returns true.
     */
    boolean checkTimeValidate(int serId, NovelContentInfo contentInfo, NovelInfo shelfInfo) {
        LogUtils.t("NovelContentPage", "checkTimeValidate serId:" + serId);
        long lAliveTime = 0;
        NovelSysConfig novelSysConfig = NovelInterfaceImpl.getInstance().sContext.getSysConfig();
        LogUtils.t("NovelContentPage", "checkTimeValidate novelSysConfig:" + novelSysConfig);
        if (novelSysConfig == null) {
            return false;
        }
        if (contentInfo != null) {
            lAliveTime = System.currentTimeMillis() - contentInfo.mLastModifyTime;
        }
        LogUtils.t("NovelContentPage", "checkTimeValidate info.mLastModifyTime:"
                + (contentInfo != null ? (Object) Long.valueOf(contentInfo.mLastModifyTime) : "null")
                + ", iCheckContentLastN:" + novelSysConfig.iCheckContentLastN);

        if (novelSysConfig.iCheckContentLastN == 0) {
            novelSysConfig.iCheckContentLastN = 10;
        }

        LogUtils.t("NovelContentPage", "checkTimeValidate lCheckContentLastNValidTime:"
                + novelSysConfig.lCheckContentLastNValidTime + ", lCheckContentOtherValidTime:" + novelSysConfig.lCheckContentOtherValidTime);
        // shelfInfo is dereferenced here and must not be null; checkReviseContent passes one only
        // after its own null check.
        if (serId >= shelfInfo.serialNum - novelSysConfig.iCheckContentLastN) {
            if (lAliveTime > (novelSysConfig.lCheckContentLastNValidTime == 0L ? 600000L : novelSysConfig.lCheckContentLastNValidTime * 1000L)) {
                return true;
            }
        } else {
            if (lAliveTime > (novelSysConfig.lCheckContentOtherValidTime == 0L ? 86400000L : novelSysConfig.lCheckContentOtherValidTime * 1000L)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True for null content, an empty chapter list, or a serial outside 1..chapter count. For
     * content in range it returns false only when the config exists and the text is shorter than
     * iMinContentLen or equals a vInvalidContents entry, ignoring case. Every other case is true.
     * checkReviseContent reports on false, e.g. a 3-character text with iMinContentLen 50.
     */
    boolean isCacheInvalid(NovelContentInfo contentInfo) {
        LogUtils.t("NovelContentPage", "cacheInfo:" + contentInfo);
        if (contentInfo == null) {
            return true;
        }
        // 当前的总章节数量
        int iChapterNum = NovelDataManager.getInstance().getChapters(bookInfo.bookId).size();
        if (iChapterNum <= 0) {
            return true;
        }

        if (contentInfo.serialId < 1 || contentInfo.serialId > iChapterNum) {
            return true;
        }

        NovelSysConfig novelSysConfig = NovelInterfaceImpl.getInstance().sContext.getSysConfig();
        if (novelSysConfig != null && contentInfo.content != null) {
            if (contentInfo.content.length() < novelSysConfig.iMinContentLen) {
                return false;
            }

            if (novelSysConfig.vInvalidContents != null) {
                Iterator iterator = novelSysConfig.vInvalidContents.iterator();
                while (iterator.hasNext()) {
                    if (contentInfo.content.equalsIgnoreCase((String) iterator.next())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    @Override
    protected Object[] buildListItems(String[] szBtTextArray) {
        Object[] items = null;
        // 有章节购买信息时加在列表前面
        if (chapterBuys.length > 0) {
            ArrayList szTextList = new ArrayList();
            for (ChapterBuyInfo buy : chapterBuys) {
                szTextList.add(buy.title);
            }
            szTextList.addAll(Arrays.asList(szBtTextArray));

            ArrayList imgList = new ArrayList();
            for (ChapterBuyInfo buy : chapterBuys) {
                if (buy.showFlag) {
                    imgList.add(MttResources.getBitmap(R.drawable.novel_buy_flag));
                } else {
                    imgList.add(null);
                }
            }

            items = new Object[] {
                    szTextList.toArray(new String[szTextList.size()]),
                    imgList.toArray(new Bitmap[imgList.size()])};
        } else {
            items = super.buildListItems(szBtTextArray);
        }

        return items;
    }

    @Override
    protected void initReaderAndNovelData() {
        LogUtils.t("NovelContentPage", "initReaderAndNovelData myReader:" + reader);

        final StatReporter cStats = new StatReporter(4, bookInfo.bookId + "-" + bookInfo.getCurSerialId());
        if (!isTxtBook) {
            cStats.book(bookInfo.bookId, bookInfo.getCurSerialId(), bookInfo.copyright).put("req_src", reqSource);
        }

        if (reader == null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    LogUtils.t("NovelContentPage", "initReaderAndNovelData 1:");
                    boolean bookParsed;
                    if (isTxtBook && fileType == 1) {
                        bookParsed = getNovelContext().getTxtParser().parse(bookInfo, NovelContentPage.this);
                        if (!bookParsed) {
                            uiHandler.obtainMessage(13, R.string.novel_load_failed_title, 0).sendToTarget();
                        }
                    } else {
                        bookParsed = true;
                    }
                    LogUtils.t("NovelContentPagenovel_performance", "loadDexbefore:" + bookParsed + "," + System.currentTimeMillis());
                    long startTime = System.currentTimeMillis();

                    // A load exception is only logged. The reader then stays null and the worker
                    // reports code 100 instead of posting message 4.
                    try {
                        loadReader();
                    } catch (Exception e) {
                        LogUtils.t("NovelContentPage", "initReaderAndNovelData e:" + StatTracer.getThrowableInfo(e));
                    }

                    LogUtils.t("NovelContentPagenovel_performance", "loadDexafter:" + (System.currentTimeMillis() - startTime));
                    startTime = System.currentTimeMillis();
                    NovelContentInfo bookContent = NovelDataManager.getInstance().getCachedContent(bookInfo.bookId, bookInfo.getCurSerialId());
                    // Cached content for another serial is dropped, so only the current chapter is
                    // opened.
                    if (bookContent == null || bookContent.serialId != bookInfo.getCurSerialId()) {
                        bookContent = null;
                    }

                    // Content is fetched only when nothing usable was cached and parsing did not
                    // fail.
                    if (bookContent == null && bookParsed) {
                        bookContent = NovelDataManager.getInstance()
                                .getContent(bookInfo.getCurSerialId(), bookInfo, true, 0, "", 100, 0, false, false, true, null);
                        if (bookContent == null && fileType == 1) {
                            uiHandler.obtainMessage(13, R.string.novel_load_failed_title, 0).sendToTarget();
                        }
                    }
                    LogUtils.t("NovelContentPagenovel_performance", "getContent:" + (System.currentTimeMillis() - startTime));
                    startTime = System.currentTimeMillis();

                    if (reader != null) {
                        Message msg = new Message();
                        msg.what = 4;
                        msg.obj = new Object[] {bookContent, true};
                        msg.arg1 = openMode;
                        msg.arg2 = bookInfo.getCurSerialId();
                        uiHandler.sendMessage(msg);
                    } else {
                        cStats.code("100").report("0");
                    }
                }
            }, "initReaderAndNovelData").start();
        } else {
            LogUtils.t("NovelContentPage", "initReaderAndNovelData 1.1:");
            NovelContentInfo bookContent = NovelDataManager.getInstance().getCachedContent(bookInfo.bookId, bookInfo.getCurSerialId());
            if (bookContent == null || bookContent.serialId != bookInfo.getCurSerialId()) {
                bookContent = null;
            }
            // For fileType 0 and 1 a fresh getContent replaces the cached lookup, so the cache
            // matters only for other file types.
            if (fileType == 0 || fileType == 1) {
                bookContent = NovelDataManager.getInstance().getContent(
                        bookInfo.getCurSerialId(), bookInfo, true, 0, "", 100, 0, false, false, true, null);
            }

            LogUtils.t("NovelContentPage", "initReaderAndNovelData 1.2: " + bookContent);
            Message msg = new Message();
            msg.what = 5;
            msg.obj = new Object[] {bookContent, true};
            msg.arg1 = openMode;
            msg.arg2 = bookInfo.getCurSerialId();
            uiHandler.sendMessage(msg);
        }
    }

    @Override
    protected boolean isAutoPageEnabled() {
        return false;
    }

    @Override
    public void active() {
        StatTracer.getInstance().trace(881);
        if (pageActive) {
            return;
        }
        LogUtils.t("NovelContentPage", "novelpiling active() +++++++");
        super.active();
        pageActive = true;
        NovelInterfaceImpl.getInstance().sContext.getOfflineController().attach(this, bookInfo.bookId);
        boolean userDiscussShow = NovelInterfaceImpl.getInstance().sContext.userSettings.isUserDiscussShow();
        LogUtils.t("NovelContentPage", "active mLstUserDiscussShow:" + lastUserDiscussShow + ", userDiscussShow:" + userDiscussShow);
        if (lastUserDiscussShow != userDiscussShow) {
            lastUserDiscussShow = userDiscussShow;
            if (userDiscussShow) {
                NovelDataManager.getInstance().getBookQuanPostInfos(bookInfo.getReadSerialId(), bookInfo, false, false, true);
            } else {
                Bundle config = new Bundle();
                config.putBoolean("CommentShow", userDiscussShow);
                if (reader != null) {
                    reader.doAction(34, config, null);
                }
            }
        }

        if (pendingQuanRefresh && bookInfo != null) {
            pendingQuanRefresh = false;
            NovelDataManager.getInstance().getBookQuanPostInfos(bookInfo.getReadSerialId(), bookInfo, true, false, false);
        }

        pageBounds = getNovelContext().displayInfo.getContentBounds();
        getNovelContext().getReaderLayout().layout(reader, pageBounds);

        lastDeactiveTime = 0;
        LogUtils.t("NovelContentPage", "active() -------");
    }

    @Override
    protected void onReaderCreated() {
    }

    @Override
    protected void retryLoad() {
        if (Apn.isNetworkConnected() || isTxtBook) {
            showLoadingTip(loadingTip);
            setLoadingProgress(0);
            initReaderAndNovelData();
        }
    }

    @Override
    protected boolean isReadingPage() {
        return true;
    }

    public void openPrevChapter() {
        // The serial moves before the request, so requestCurrentChapter asks for the new chapter
        // with a loading dialog; progress sync follows.
        bookInfo.moveToPrev();
        requestCurrentChapter(true, false, true, false, false);
        NovelDataManager.getInstance().syncReadProgress(bookInfo, -1, 0);
    }

    public void openNextChapter() {
        // After moving and requesting, the chapter after the new one is queued for a content check
        // so it is ready when reading continues.
        LogUtils.t("NovelContentPage", "openNextChapter from " + bookInfo.getCurSerialId());
        bookInfo.moveToNext();
        requestCurrentChapter(true, false, true, false, false);
        checkReviseContent(bookInfo.bookId, bookInfo.getCurSerialId() + 1, bookInfo.getCurSerialId() + 1);
        NovelDataManager.getInstance().syncReadProgress(bookInfo, -1, 0);
    }

    public void reportReadHistory() {
        // Writes the shelf entry back only with a loaded reader and a shelf entry whose shelfState
        // is 0.
        if (reader != null) {
            NovelInfo shelfInfo = NovelDataManager.getInstance().getNovelInfo(bookInfo.bookId, 0, 0);
            if (shelfInfo != null && shelfInfo.shelfState == 0) {
                LogUtils.t("NovelContentPage", "reportReadHistory() iReadWords=" + shelfInfo.readWords + " iReadSerialid=" + bookInfo.getCurSerialId());
                NovelDataManager.getInstance().updateBookInfo(shelfInfo);
            }
        }
    }

    void showSourceSiteDialog() {
        // The dialog is built only when the current chapter has cached content; otherwise nothing
        // shows, though extra loading has already been updated. Button id 100 is the positive
        // button and 101 the negative one.
        LogUtils.t("NovelContentPage", "showSourceSiteDialog");
        showExtraLoading(false, true, 0, true);

        QBAlertDialogBuilder dialogBuilder = new QBAlertDialogBuilder();
        dialogBuilder.setPositiveButton(MttResources.getString(R.string.novel_source_site_go), 1);
        dialogBuilder.setNegativeButton(MttResources.getString(R.string.novel_cancel), 3);
        dialogBuilder.setTitle(MttResources.getString(R.string.novel_source_site_title));
        final QBAlertDialog contentDialog = dialogBuilder.create();
        NovelContentInfo contentInfo = NovelDataManager.getInstance().getCachedContent(bookInfo.bookId, bookInfo.getCurSerialId());
        if (contentInfo != null) {
            QBLinearLayout parent = new QBLinearLayout(getContext());
            LinearLayout.LayoutParams containerParams = new LinearLayout.LayoutParams(-1, -1);
            parent.setOrientation(1);
            parent.setLayoutParams(containerParams);
            // 来源网站标题
            QBTextView listHeader = new QBTextView(getContext());
            listHeader.setEnabled(false);
            LinearLayout.LayoutParams pNew = new LinearLayout.LayoutParams(-1, -2);
            pNew.gravity = 3;
            pNew.leftMargin = MttResources.getDimensionPixelSize(R.dimen.novel_dialog_margin) * 2;
            listHeader.setTextSize(MttResources.getDimensionPixelSize(R.dimen.novel_dialog_text_size));
            listHeader.setTextColor(MttResources.getColor(R.color.novel_dialog_text));
            listHeader.setLayoutParams(pNew);
            String label = MttResources.getString(R.string.novel_source_site_label);
            listHeader.setText(!TextUtils.isEmpty(contentInfo.siteName) ? label + contentInfo.siteName : label);
            parent.addView(listHeader);

            // 来源地址
            QBTextView urlView = new QBTextView(getContext());
            urlView.setEnabled(false);
            LinearLayout.LayoutParams pUrl = new LinearLayout.LayoutParams(-1, -2);
            pUrl.leftMargin = MttResources.getDimensionPixelSize(R.dimen.novel_dialog_margin) * 2;
            pUrl.rightMargin = MttResources.getDimensionPixelSize(R.dimen.novel_dialog_margin) * 2;
            pUrl.gravity = 3;
            urlView.setLayoutParams(pUrl);
            urlView.setLines(2);
            urlView.setTextSize(MttResources.getDimensionPixelSize(R.dimen.novel_dialog_text_size));
            urlView.setTextColor(MttResources.getColor(R.color.novel_dialog_text));
            urlView.setText(contentInfo.sourceUrl);
            parent.addView(urlView);

            contentDialog.setCustomContent(parent);
            contentDialog.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case 100: {
                            LogUtils.t("NovelContentPage", "BTN_ID_POSITIVE on click");
                            UserBehaviorStat.getInstance().userBehavior("H114");
                            // A shelf window changes the exit: without one the proxy activity's
                            // finish gets true as its second flag and the page opens with type 2;
                            // with one it gets false and the page opens with type 1.
                            boolean isShelf = WindowManager.getInstance().hasShelfWindow();
                            Activity activity = FunctionWindowManager.getInstance().getWindowActivity(125);
                            if (activity instanceof NovelProxyActivity) {
                                ((NovelProxyActivity) activity).finishWithAnim(true, !isShelf);
                            }
                            // Content is fetched again with request type 110 rather than taken
                            // from the dialog's cached copy. The page opens only when that content
                            // has a source URL.
                            NovelContentInfo curContentInfo = NovelDataManager.getInstance().getContent(
                                    bookInfo.getCurSerialId(), bookInfo, false, 0, "", 110, 0, true, false, false, null);

                            LogUtils.t("NovelContentPage", "curContentInfo:" + curContentInfo);
                            // 打开来源网页
                            if (curContentInfo != null && !TextUtils.isEmpty(curContentInfo.sourceUrl)) {
                                if (!isShelf) {
                                    new UrlParams(curContentInfo.sourceUrl).setOpenType(2).setFromWhere((byte) 13).open();
                                } else {
                                    new UrlParams(curContentInfo.sourceUrl).setOpenType(1).setFromWhere((byte) 13).open();
                                }
                            }
                            contentDialog.dismiss();
                            break;
                        }
                        case 101:
                            UserBehaviorStat.getInstance().userBehavior("H115");
                            contentDialog.dismiss();
                            break;
                        default:
                            break;
                    }
                }
            });
            contentDialog.show();
        }
    }

    void onDownloadBtnClicked() {
        NovelOfflineInfo cacheInfo = NovelOfflineManager.getInstance().getOfflineInfo(bookInfo.bookId);
        LogUtils.t("NovelContentPage", "novelpiling onDownloadBtnClicked:" + cacheInfo);
        if ((cacheInfo != null && cacheInfo.state == 1)
                || NovelDataManager.getInstance().isDownloading(bookInfo.bookId)) {
            LogUtils.t("NovelContentPage", "小说正处于下载状态，不能响应下载点击 " + cacheInfo);
        } else {
            LogUtils.t("NovelContentPage", "onDownloadBtnClicked");
            if (!Apn.isNetworkConnected()) {
                MttToaster.showToast(R.string.novel_network_unavailable, 0);
                new CacheStatLogger(bookInfo).setReason(Integer.valueOf(3)).setStage("onDownloadBtnClicked").report("fail");
            } else if (verifyTask == null) {
                if (bookInfo.copyright == 0 && (cacheInfo == null || cacheInfo.state == 0)) {
                    NovelInterfaceImpl.getInstance().sContext.getOfflineController().startOffline(bookInfo, this, this, 0, false);
                } else {
                    LogUtils.t("NovelContentPage", "onDownloadBtnClicked verify");
                    handleVerifyMessage(uiHandler.obtainMessage(16));
                }
            }
        }
    }

    void updateDownloadState() {
        // Toolbar action 105 is flagged when any buy entry has showFlag set. Once one is found,
        // later entries cannot clear it.
        if (toolbarActions == null || chapterBuys == null) {
            return;
        }
        boolean hasBuy = false;
        for (ChapterBuyInfo buy : chapterBuys) {
            if (!hasBuy) {
                hasBuy = buy.showFlag;
            }
        }

        toolbarActions.setActionFlag(105, hasBuy);
    }

    void preloadChapter(int serialId, boolean highPriority) {
        // Ids below 1 are ignored. An id above the known count is requested with realSerialId
        // equal to the id, and the callback files the content under it; within range realSerialId
        // is 0 and the id itself is used. Chapters before the read one pass true in the eighth
        // argument slot. On content the reader gets action 20 with the filled bundle.
        LogUtils.t("NovelContentPageReader", "NOTIFY_NEEDCACHECHAPTER id:" + serialId + ", mBookInfo.mSerialnum:" + bookInfo.serialNum);
        if (serialId >= 1) {
            // 超出已知章节数时按真实章节号请求
            int realSerialId;
            if (serialId > bookInfo.serialNum) {
                realSerialId = serialId;
            } else {
                realSerialId = 0;
            }
            if (!isTxtBook) {
                new StatReporter(4, bookInfo.bookId + "-" + serialId).book(bookInfo.bookId, serialId, bookInfo.copyright)
                        .put("req_src", reqSource);
            }
            NovelDataManager manager = NovelDataManager.getInstance();
            boolean beforeRead = serialId < bookInfo.getReadSerialId();
            final int requestSerialId = realSerialId;
            manager.getContent(serialId, bookInfo, true, 0, "", 101, realSerialId, beforeRead, highPriority, true, new ContentCallback() {
                public void onCallback(Object obj) {
                    LogUtils.t("NovelContentPageReader", "callbackKK:" + serialId);
                    NovelContentInfo contentInfo = (NovelContentInfo) obj;
                    if (contentInfo != null) {
                        LogUtils.t("NovelContentPageReader", "NOTIFY_NEEDCACHECHAPTER get No." + serialId + " chapter content success");
                        Bundle data = new Bundle();
                        data.putBoolean("State", true);
                        int cacheSerialId;
                        if (requestSerialId > 0) {
                            cacheSerialId = requestSerialId;
                        } else {
                            cacheSerialId = serialId;
                        }
                        sendDataToBundle(contentInfo, bookInfo.bookId, cacheSerialId, 0, data, Boolean.valueOf(false));
                        if (reader != null) {
                            reader.doAction(20, data, null);
                        }
                        NovelDataManager.getInstance().onContentOpened(bookInfo.bookId, cacheSerialId, contentInfo, bookInfo);
                    }
                }
            });
        }
    }

    void showDownloadDialog(List<Integer> serialIds, String preTip, String[] buttonTexts, int estimateSize,
            OfflineDownloader callback) {
        StatTracer.getInstance().trace(885);
        LogUtils.t("NovelContentPage", "novelpiling preTip:" + preTip);
        CacheStatLogger statLogger = new CacheStatLogger(bookInfo);
        if (downloadDialog != null && downloadDialog.isShowing()) {
            statLogger.setReason(Integer.valueOf(7)).setStage("showDownloadBook").report("fail");
        } else {
            String negativeText = MttResources.getString(R.string.novel_cancel);
            String positiveText = MttResources.getString(R.string.novel_download_confirm);
            if (buttonTexts != null && buttonTexts.length >= 2) {
                if (!TextUtils.isEmpty(buttonTexts[0])) {
                    negativeText = buttonTexts[0];
                }
                if (!TextUtils.isEmpty(buttonTexts[1])) {
                    positiveText = buttonTexts[1];
                }
            }
            QBAlertDialogBuilder dialogBuilder = new QBAlertDialogBuilder();
            dialogBuilder.setPositiveButton(positiveText, 1);
            dialogBuilder.setNegativeButton(negativeText, 3);
            NovelOfflineInfo cacheInfo = getNovelContext().getCacheManager().getOfflineInfo(bookInfo.bookId);
            long downloadSize;
            String sizeTip;
            // With an existing offline state the size covers the given serials plus the uncached
            // rest, capped at serialNum chapters. E.g. 100 chapters, 80 cached and 5 serials give
            // min(100, 25) = 25 chapters. Without offline state a non-zero estimateSize is used,
            // else the whole book.
            if (cacheInfo != null && cacheInfo.state != 0) {
                int remain = Math.max(0, bookInfo.serialNum - (cacheInfo != null ? cacheInfo.cachedCount : 0));
                int count = (serialIds == null ? 0 : serialIds.size()) + remain;
                downloadSize = NovelCacheFiles.estimateSize(Math.min(bookInfo.serialNum, count));
                String sizeStringByPrecision = StringUtils.getSizeStringByPrecision(downloadSize, 1);
                sizeTip = MttResources.getFormatString(R.string.novel_download_remaining_size, new Object[] {sizeStringByPrecision});
            } else {
                UserBehaviorStat.getInstance().userBehavior("H98");
                if (estimateSize != 0) {
                    downloadSize = estimateSize;
                } else {
                    downloadSize = NovelCacheFiles.estimateSize(bookInfo.serialNum);
                }
                String sizeStringByPrecision = StringUtils.getSizeStringByPrecision(downloadSize, 1);
                sizeTip = MttResources.getFormatString(R.string.novel_download_total_size, new Object[] {sizeStringByPrecision});
            }
            // Newlines in the resource text become CRLF to match the separators added below.
            String message = sizeTip.replaceAll("\n", "\r\n");
            if (!TextUtils.isEmpty(preTip)) {
                // Exactly 150 serials add the limit tip, and only when preTip is non-empty, since
                // both sit in this branch.
                if (serialIds != null && serialIds.size() == 150) {
                    message = message + MttResources.getString(R.string.novel_download_limit_tip);
                }
                message = preTip + "\r\n" + message;
            }
            // 剩余空间不足时提示
            File file = StorageUtils.getSdcardDir();
            if (file != null) {
                long sdcardFreeSpace = FileUtils.getSdcardFreeSpace(file.getAbsolutePath());
                // Warns when free space is known (not negative) and at most twice the download
                // size; e.g. a 10 MB download warns at 20 MB free or less.
                if (sdcardFreeSpace >= 0L && sdcardFreeSpace <= downloadSize * 2L) {
                    String sizeStringByPrecision = StringUtils.getSizeStringByPrecision(sdcardFreeSpace, 1);
                    message = message + "\r\n" + MttResources.getFormatString(R.string.novel_storage_low,
                            new Object[] {sizeStringByPrecision});
                }
            }
            dialogBuilder.setMessage(!Apn.isWifiMode() ? message + "\r\n" + MttResources.getString(R.string.novel_not_wifi_tip) : message);
            downloadDialog = dialogBuilder.create();
            downloadDialog.setButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case 100:
                            // The positive button (id 100) runs the download with the values
                            // captured when the dialog was built. The negative one (101) dismisses
                            // the dialog, logs reason 1 and cancels. Cancelling the dialog cancels
                            // the download too.
                            downloadBookWithDialog(serialIds, preTip, statLogger, cacheInfo, callback);
                            break;
                        case 101:
                            UserBehaviorStat.getInstance().userBehavior("H38");
                            downloadDialog.dismiss();
                            statLogger.setReason(Integer.valueOf(1)).setStage("showDownloadBook").report("fail");
                            callback.cancelDownload();
                            break;
                        default:
                            break;
                    }
                }
            });
            downloadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface di) {
                    callback.cancelDownload();
                }
            });
            downloadDialog.show();
        }
    }

    @Override
    public void back(boolean byUser) {
        LogUtils.t("NovelContentPage", "back isKeyBack:" + byUser);
        super.back(byUser);
        if (loadingAttached) {
            if (loadingType == 2 || loadingType == 5) {
                setLoadingView(contentView, false, (byte) 0);
            } else if (loadingType == 1) {
                if (verifyTask != null) {
                    verifyTask.cancel();
                }
                verifyTask = null;
                setLoadingView(loadingView, false, (byte) 0);
                uiHandler.removeMessages(16);
                new CacheStatLogger(bookInfo).setReason(Integer.valueOf(1)).setStage("back").report("fail");
            }
        }
    }

    @Override
    protected void fillSaveBundle(Bundle data) {
        data.putInt("book_file_type", fileType);
    }

    @Override
    public void callbackAction(int msgType, Object arg1, Object arg2) {
        super.callbackAction(msgType, arg1, arg2);
        switch (msgType) {
            case 6:
                LogUtils.t("NovelContentPage", "IReaderCallbackListener.NOTIFY_CHANGEPAGE");
                // 刷新状态条信息
                refreshStatusBar(-1);
                saveWindowBundle();
                break;
            case 10: {
                // arg1 is parsed through its string form, so it must print as an integer. Ids
                // outside 1..serialNum are ignored.
                int iSerialId = Integer.parseInt(String.valueOf(arg1));
                LogUtils.t("NovelContentPage", "NOTIFY_CHAPTERCHANGE id:" + iSerialId + "," + bookInfo.serialNum);
                if (iSerialId >= 1 && iSerialId <= bookInfo.serialNum) {
                    bookInfo.setCurSerialId(iSerialId);
                    updateChapterBar(iSerialId);
                    LogUtils.t("NovelContentPage", "name:" + bookInfo.bookName + "|bookId:" + bookInfo.bookId);
                    // 更新阅读进度
                    NovelDataManager.getInstance().updateReadSerial(iSerialId, bookInfo);

                    NovelOfflineInfo cacheInfo = getNovelContext().getCacheManager().getOfflineInfo(bookInfo.bookId);
                    if (cacheInfo != null && (cacheInfo.state == 1 || cacheInfo.state == 3)) {
                        NovelInterfaceImpl.getInstance().sContext.pageStat.onPageShown(pageView, "content", "OFFLINEREAD", bookInfo.bookId);
                        UserBehaviorStat.getInstance().setPageSource("qb://ext/novel");
                    } else if (isTxtBook) {
                        NovelInterfaceImpl.getInstance().sContext.pageStat.onPageShown(pageView, "content_txt", "OFFLINEREAD", bookInfo.bookName);
                        UserBehaviorStat.getInstance().setPageSource("qb://ext/novel");
                    }
                    // Each chapter change queues a content check for the chapter after it.
                    checkReviseContent(bookInfo.bookId, bookInfo.getCurSerialId() + 1, bookInfo.getCurSerialId() + 1);

                    if (!isTxtBook) {
                        new StatReporter(4, bookInfo.bookId + "-" + iSerialId)
                                .book(bookInfo.bookId, iSerialId, bookInfo.copyright)
                                .put("req_src", reqSource)
                                .report("1");
                    }
                }
                break;
            }
            case 12:
                LogUtils.t("NovelContentPagenovel_performance", "contenCANDISPLAY:" + (System.currentTimeMillis() - NovelProxyActivity.time));
                NovelProxyActivity.time = System.currentTimeMillis();
                // 首次显示后延迟拉取章节购买信息
                if (firstCandisplay && bookInfo.payChannel == 0) {
                    // Message 23 requests chapter buy info after 1 s, only for payChannel 0 and
                    // only once per book.
                    firstCandisplay = false;
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(23), 1000);
                }
                new StatReporter(4, bookInfo.bookId + "-" + bookInfo.getCurSerialId()).report("1");
                break;
            case 15:
                LogUtils.t("NovelContentPage", "chapter args=" + arg1);
                if (arg1 instanceof Bundle) {
                    Bundle dict = (Bundle) arg1;
                    int serialId = dict.getInt("ChapterId");
                    boolean preCache = dict.getBoolean("preCache");
                    LogUtils.t("NovelContentPage", "chapter id:" + serialId + "," + preCache + "," + directOpen);
                    Message requestMsg = Message.obtain();
                    requestMsg.arg1 = serialId;
                    // preCache false means high priority (arg2 1). directOpen sends the request at
                    // once; otherwise it waits 500 ms.
                    requestMsg.arg2 = !preCache ? 1 : 0;
                    requestMsg.what = 11;
                    if (directOpen) {
                        uiHandler.sendMessage(requestMsg);
                        break;
                    }
                    uiHandler.sendMessageDelayed(requestMsg, 500);
                }
                break;
            case 25:
                menuView = new NovelContentView(getContext(), this);
                if (reader != null) {
                    reader.doAction(35, menuView, null);
                }
                break;
            case 27:
                LogUtils.t("NovelContentPage", "SPECIALCLICKED Bundle:" + arg1);
                if (arg1 instanceof Bundle) {
                    Bundle additionalInfo = (Bundle) arg1;
                    int iType = additionalInfo.getInt("Type");
                    int iCurId = bookInfo.getReadSerialId();
                    // Type 4 opens page 30 with the post and quan URLs when known and sets
                    // pendingQuanRefresh so active() refreshes posts on return.
                    if (iType == 4) {
                        Bundle dataHolder = new Bundle();
                        QuanPostInfo postInfo = NovelDataManager.getInstance().getBookQuanPostInfos(iCurId, bookInfo, false, false, false);
                        if (postInfo != null) {
                            dataHolder.putString("book_quan_post_info_url", postInfo.sPostUrl);
                        }
                        QuanInfo quanInfo = NovelDataManager.getInstance().getQuanInfo(bookInfo.bookId);
                        if (quanInfo != null) {
                            dataHolder.putString("book_quan_info_url", quanInfo.sQuanUrl);
                        }
                        pendingQuanRefresh = true;
                        dataHolder.putBoolean("book_quan_from_titlebar", false);
                        LogUtils.t("NovelContentPage", "quanBundle:" + dataHolder);
                        ((NovelWindow) getContainer()).openPageWithBook(30, dataHolder, true, bookInfo);
                        UserBehaviorStat.getInstance().userBehavior("AKH3");
                        break;
                    }
                    if (iType == 6) {
                        Bundle dataHolder = new Bundle();
                        String url = additionalInfo.getString("URL");
                        // Bundle.getBoolean gives false for a missing key, so an ad without
                        // ADDownload opens as a page rather than a download.
                        Boolean bApk = additionalInfo.getBoolean("ADDownload");
                        dataHolder.putString("book_content_ad_link", url);
                        dataHolder.putString("book_id", bookInfo.bookId);
                        dataHolder.putInt("book_serial_id", iCurId);

                        NovelStatLogger stat2 = new StatReporter(8, bookInfo.bookId + "-" + bookInfo.getReadSerialId())
                                .book(bookInfo.bookId, iCurId, bookInfo.copyright).put("serial_name", url);

                        LogUtils.t("NovelContentPage", "gameBundle:" + dataHolder + "," + url + "," + bApk);
                        if (bApk) {
                            DownloadInfo downloadInfo = new DownloadInfo();
                            downloadInfo.url = url;
                            DownloadManager.getInstance().startDownload(downloadInfo);
                            stat2.detail(url).report("1");
                        } else {
                            stat2.putDetail("error_detail", "15", "open1");
                            // 跳转网页
                            ((NovelWindow) getContainer()).openPage(32, dataHolder, true);
                        }
                        UserBehaviorStat.getInstance().userBehavior("AKH20");
                    }
                }
                break;
            case 29: {
                LogUtils.t("NovelContentPage", "NOTIFY_SHOWAD");
                // arg1 must be a Bundle here. The expose URL is reported only when present and
                // non-empty, and the ad info is looked up by it, with an empty string when
                // missing.
                Bundle dataHolder = (Bundle) arg1;
                String exposeUrl = "";
                if (dataHolder.containsKey("ADExposeUrl")) {
                    exposeUrl = dataHolder.getString("ADExposeUrl");
                }
                UserBehaviorStat.getInstance().userBehavior("AKH48");
                // 上报广告曝光
                if (!TextUtils.isEmpty(exposeUrl)) {
                    getNovelContext().getAdManager().reportExpose(exposeUrl);
                }
                int iCurId = bookInfo.getReadSerialId();
                NovelAdManager.AdInfo adInfo = getNovelContext().getAdManager().getAdInfo(bookInfo.bookId, iCurId, exposeUrl);
                new StatReporter(8, bookInfo.bookId + "-" + iCurId)
                        .book(bookInfo.bookId, iCurId, bookInfo.copyright)
                        .putDetail("error_detail", "15", "seen")
                        .put("serial_name", adInfo != null ? adInfo.name : null);
                break;
            }
            case 31: {
                ReaderExtraView extraView = new ReaderExtraView(getContext(), NovelInterfaceImpl.getInstance().sContext);
                if (reader != null) {
                    reader.doAction(40, extraView, null);
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean can(int funcType) {
        return false;
    }

    @Override
    public void deactive() {
        StatTracer.getInstance().trace(882);
        super.deactive();
        LogUtils.t("NovelContentPage", "deactive +++++++");
        pageActive = false;
        state = 0;
        bookInfo.setCurSerialId(bookInfo.getReadSerialId());
        lastDeactiveTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void destroy() {
        StatTracer.getInstance().trace(832);
        super.destroy();
        if (verifyTask != null) {
            new CacheStatLogger(bookInfo).setReason(Integer.valueOf(1)).setStage("destroy").report("fail");
            verifyTask.cancel();
        }
        verifyTask = null;
        NovelDataManager.getInstance().removeListener((NovelPayListener) this);
        BrowserEngine.getInstance().removeSkinListener(this);
        AccountManager.getInstance().removeLoginListener(this);
        getNovelContext().getPluginManager().removeListener(this);

        if (NovelInfo.isFileBook(bookInfo.bookId)) {
            getNovelContext().getTxtParser().cancel(bookInfo.bookId, this, false);
        }
        getNovelContext().getChapterBuyManager().removeListener(bookInfo.bookId, this);

        // 取消未完成的统计
        new StatReporter(4, bookInfo.bookId + "\\-\\d+", false).cancel();
        new StatReporter(8, bookInfo.bookId + "\\-\\d+", false).code("15").report("0");

        int[] iMsgs = {20, 19, 23};
        for (int msg : iMsgs) {
            uiHandler.removeMessages(msg);
        }
        LogUtils.t("NovelContentPage", "destroy -------");
    }

    @Override
    protected void setAnimationEnabled(boolean animated) {
        pageAnimator.setEnabled(animated);
    }

    @Override
    public void onToolbarAction(int type) {
        StatTracer.getInstance().trace(887);
        super.onToolbarAction(type);
        switch (type) {
            case 72:
                LogUtils.t("NovelContentPage", "novelpiling download");
                new CacheStatLogger(bookInfo).put("con_tb", Integer.valueOf(bookInfo.copyright));
                onDownloadBtnClicked();
                break;
            case 75:
                openPrevChapter();
                break;
            case 76:
                openNextChapter();
                break;
            case 94:
                if (bookInfo.copyright == 0) {
                    UserBehaviorStat.getInstance().userBehavior("H113");
                    showSourceSiteDialog();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean highPriority = false;
        switch (message.what) {
            case 1: {
                OptContentRsp rsp = (OptContentRsp) message.obj;
                int arg2 = message.arg2;
                // The reply opens only when it has content for this book, with ids compared
                // ignoring case. Otherwise openCurrentChapter gets null with both loading flags
                // false and shows nothing.
                if (rsp instanceof OptContentRsp) {
                    LogUtils.t("NovelContentPage", "reqContentSucc:" + bookInfo.bookId + "|" + rsp.sBookId + "|" + arg2);
                    if (rsp != null && rsp.vecContent.size() > 0 && bookInfo != null && !TextUtils.isEmpty(bookInfo.bookId)
                            && bookInfo.bookId.equalsIgnoreCase(rsp.sBookId)) {
                        LogUtils.t("NovelContentPage", "reqContent succ step 2");
                        openCurrentChapter(ContentConverter.toContentInfo(rsp.vecContent.get(0), rsp.sBookId, 0),
                                arg2, false, false, false, message.arg1 == 1, Boolean.valueOf(false));
                        break;
                    }
                    openCurrentChapter(null, arg2, false, false, false, message.arg1 == 1, Boolean.valueOf(false));
                }
                break;
            }
            case 2: {
                LogUtils.t("NovelContentPage", "MSG_REQUEST_BOOKCONTENT_FAIL");
                // A serial still in failedSerialMap, one just paid for, shows the paid-content
                // failure text; others get an empty message.
                boolean containsKey = failedSerialMap.containsKey(bookInfo.getCurSerialId());
                showErrorPage(true, containsKey ? MttResources.getString(R.string.novel_paid_content_failed) : "",
                        R.drawable.novel_error_icon, true, containsKey, Integer.valueOf(message.arg2));
                break;
            }
            case 3:
                requestCurrentChapter(true, false, true, false, false);
                NovelDataManager.getInstance().syncReadProgress(bookInfo, -1, 0);
                break;
            case 4: {
                Object[] obj = (Object[]) message.obj;
                NovelContentInfo contentInfo = obj[0] != null && obj[0] instanceof NovelContentInfo
                        ? (NovelContentInfo) obj[0] : null;
                LogUtils.t("NovelContentPagenovel_performance", "afterReaderLoadbefore:" + (System.currentTimeMillis() - NovelProxyActivity.time));
                NovelProxyActivity.time = System.currentTimeMillis();
                onReaderLoaded(contentInfo, message.arg2, (Boolean) obj[1]);
                LogUtils.t("NovelContentPagenovel_performance", "afterReaderLoadafter:" + (System.currentTimeMillis() - NovelProxyActivity.time));
                NovelProxyActivity.time = System.currentTimeMillis();
                break;
            }
            case 5: {
                Object[] obj = (Object[]) message.obj;
                int arg2 = message.arg2;
                if (obj[0] != null && obj[0] instanceof NovelContentInfo) {
                    openCurrentChapter((NovelContentInfo) obj[0], arg2, false, false, true, openMode == 1, (Boolean) obj[1]);
                    break;
                }
                // Txt books without content parse first, and the open waits for
                // onChaptersDivided.
                if (isTxtBook) {
                    pendingOpenChapter = true;
                    getNovelContext().getTxtParser().parse(bookInfo, this);
                    break;
                }
                openCurrentChapter(null, arg2, false, false, true, openMode == 1, (Boolean) obj[1]);
                break;
            }
            case 8:
                getNovelContext().getReaderLayout().refresh(reader);
                break;
            case 9: {
                // Removes the plugin loading view added by handleToolAction 2 s earlier, then
                // forces a layout pass.
                ProgressDialog obj = (ProgressDialog) message.obj;
                rootLayout.removeView(obj);
                rootLayout.requestLayout();
                rootLayout.invalidate();
                break;
            }
            case 11: {
                int arg1 = message.arg1;
                if (message.arg2 == 1) {
                    highPriority = true;
                }
                preloadChapter(arg1, highPriority);
                break;
            }
            case 12:
                LogUtils.t("NovelContentPage", "MSG_SWITCH_SKIN +++++++ " + message.obj);
                if (message.obj instanceof SkinSwitchable) {
                    ((SkinSwitchable) message.obj).switchSkin();
                }
                LogUtils.t("NovelContentPage", "MSG_SWITCH_SKIN ------- " + message.obj);
                break;
            case 13: {
                // A text in obj wins over a resource id in arg1. With neither, the title is set to
                // an empty string.
                String s = "";
                if (message.obj != null) {
                    s = message.obj.toString();
                } else if (message.arg1 != 0) {
                    s = MttResources.getString(message.arg1);
                }
                if (titleBar != null) {
                    titleBar.setTitle(s);
                }
                break;
            }
            case 16: {
                // Verification result for a download. Lost chapters come from slots 2 and 3 of the
                // result array and are merged by mergeStacks; any other obj leaves the stack
                // empty. An inactive page logs failure and stops unless arg1 is 1, the toolbar
                // flag from onOfflineUnsupport.
                verifyTask = null;
                setLoadingView(loadingView, false, (byte) 0);
                CacheStatLogger statLogger = new CacheStatLogger(bookInfo);
                Stack stack = new Stack<>();
                if (message.obj instanceof Object[]) {
                    Object[] obj = (Object[]) message.obj;
                    if (obj.length >= 3 && obj[2] instanceof List) {
                        stack.addAll((List) obj[2]);
                    }
                    if (obj.length >= 4 && obj[3] instanceof List) {
                        stack.addAll((List) obj[3]);
                    }
                    stack = NovelDataManager.mergeStacks(new Collection[] {stack});
                }
                statLogger.putValue("regain_num", Integer.valueOf(stack.size()), true);
                if (!pageActive) {
                    statLogger.setReason(Integer.valueOf(4)).setStage("MSG_VERIFY_CACHE_FOR_DOWNLOAD").report("fail");
                    if (message.arg1 != 1) {
                        break;
                    }
                }
                if (stack.isEmpty()) {
                    NovelOfflineInfo cacheInfo = getNovelContext().getCacheManager().getOfflineInfo(bookInfo.bookId);
                    // A complete cache is state 3 with the cached count or the highest cached
                    // serial at least serialNum. It then shows progress 101 and the completion
                    // toast instead of offering a download.
                    if (cacheInfo != null && cacheInfo.state == 3
                            && (cacheInfo.cachedCount >= bookInfo.serialNum || cacheInfo.maxCachedSerial >= bookInfo.serialNum)) {
                        if (chapterListView != null) {
                            chapterListView.setDownloadProgress(101);
                        }
                        MttToaster.showToast(R.string.novel_cache_complete, 0);
                        statLogger.setReason(Integer.valueOf(2)).setStage("MSG_VERIFY_CACHE_FOR_DOWNLOAD").report("fin");
                        break;
                    }
                }
                if (chapterListView != null) {
                    chapterListView.setDownloadProgress(-1);
                }
                if (!Apn.isNetworkConnected()) {
                    MttToaster.showToast(R.string.novel_network_unavailable, 0);
                    statLogger.setReason(Integer.valueOf(3)).setStage("MSG_VERIFY_CACHE_FOR_DOWNLOAD").report("fail");
                    break;
                }
                // Paid books go through downloadPayedChapters with callback type 302. payedCount
                // is set to serialNum when pay info exists, else to the buy baseline. The 302
                // handler in onChapterUiEvent later overwrites it with list size plus baseline.
                if (bookInfo.copyright != 0) {
                    NovelPayInfo payInfo = getNovelContext().getPayInfoManager().getPayInfo(bookInfo.bookId);
                    Long lBuyBaseline = bookInfo.buyBaseline;
                    int iBaseNum = lBuyBaseline != null ? (int) lBuyBaseline.longValue() : 0;
                    int payedCount = payInfo != null ? bookInfo.serialNum : iBaseNum;
                    bookInfo.payedCount = payedCount;
                    NovelDataManager.getInstance().startPurchaseBookCache(bookInfo, getContainer(), 302, stack);
                    break;
                }
                // arg1 1 downloads at once; anything else asks through the dialog first.
                if (message.arg1 == 1) {
                    downloadBookWithoutDialog(stack, null, null, 0, NovelDataManager.getInstance());
                    break;
                }
                showDownloadDialog(stack, null, null, 0, NovelDataManager.getInstance());
                break;
            }
            case 17: {
                LogUtils.t("NovelContentPage", "MSG_VERIFY_CACHE_FOR_WARNING: " + message.obj + " mPageActive=" + pageActive);
                verifyTask = null;
                CacheStatLogger statLogger = new CacheStatLogger(bookInfo);
                Object[] obj;
                boolean booleanValue;
                List list;
                if (message.obj instanceof Object[] && (obj = (Object[]) message.obj).length >= 3) {
                    booleanValue = (Boolean) obj[0];
                    list = (List) obj[2];
                    if (booleanValue && list != null) {
                        statLogger.putValue("regain_num", Integer.valueOf(list.size()), true);
                    }
                } else {
                    list = null;
                    booleanValue = false;
                }
                if (pageActive && booleanValue && list != null && !list.isEmpty()) {
                    LogUtils.t("NovelContentPage", "MSG_VERIFY_CACHE_FOR_WARNING: Need lostChps="
                            + StatUtils.join(list, true) + ", copyright=" + bookInfo.copyright);
                    statLogger.putValue("regain_num", Integer.valueOf(list.size()), true);
                    if (bookInfo.copyright == 0) {
                        showDownloadDialog(list, MttResources.getString(R.string.novel_cache_missing_tip) + "\r\n",
                                new String[] {MttResources.getString(R.string.novel_cache_ignore),
                                        MttResources.getString(R.string.novel_cache_repair)}, 0,
                                NovelDataManager.getInstance());
                    } else {
                        MttToaster.showToast(R.string.novel_cache_missing_copyright, 1);
                        statLogger.setReason(Integer.valueOf(6)).report("fin");
                    }
                    if (chapterListView != null) {
                        chapterListView.setDownloadProgress(-1);
                    }
                    break;
                }
                if (booleanValue && list != null && !list.isEmpty()) {
                    if (!pageActive) {
                        statLogger.setReason(Integer.valueOf(4)).setStage("MSG_VERIFY_CACHE_FOR_WARNING");
                    }
                    statLogger.report("fail");
                } else {
                    statLogger.setReason(Integer.valueOf(5)).report("fin");
                }
                LogUtils.t("NovelContentPage", "MSG_VERIFY_CACHE_FOR_WARNING: No Need");
                if (chapterListView != null && !NovelDataManager.getInstance().isDownloading(bookInfo.bookId)) {
                    chapterListView.setDownloadProgress(101);
                }
                break;
            }
            case 19:
                // arg1 and arg2 give the inclusive serial range and obj the book id posted with
                // message 19.
                checkReviseContent((String) message.obj, message.arg1, message.arg2);
                break;
            case 20:
                // The deferred open from openContentByReader rebuilds the bundle with byActive
                // true, so no post info or ads, and opens with action 19.
                if (reader != null && message.obj instanceof Object[]) {
                    Object[] obj = (Object[]) message.obj;
                    NovelContentInfo contentInfo = (NovelContentInfo) obj[0];
                    Bundle data = (Bundle) obj[1];
                    LogUtils.t("NovelContentPage", "OPENCHAPTER +++++++");
                    sendDataToBundle(contentInfo, bookInfo.bookId, bookInfo.getCurSerialId(), bookInfo.serialNum, data, Boolean.valueOf(true));
                    reader.doAction(19, data, null);
                    LogUtils.t("NovelContentPage", "OPENCHAPTER -------");
                }
                break;
            case 21:
                onCacheVerifyResult((Boolean[]) message.obj, Integer.valueOf(message.arg1));
                break;
            case 23:
                getNovelContext().getChapterBuyManager().request(bookInfo.bookId, this);
                break;
            case 103: {
                LogUtils.t("NovelContentPage", "MSG_CHECK_DOWNLOAD_CALL_BACK");
                setLoadingView(loadingView, false, (byte) 0);
                // The third slot of the check result is sent on as the obj of a new message 16.
                Object[] obj = (Object[]) message.obj;
                LogUtils.t("NovelContentPage", "MSG_CHECK_DOWNLOAD_CALL_BACK:" + (Boolean) obj[0]);
                Stack stack = (Stack) obj[2];
                handleVerifyMessage(uiHandler.obtainMessage(16, stack));
                break;
            }
            default:
                return highPriority;
        }
        return true;
    }

    @Override
    public void onReaderLoadFailed(int errorCode) {
        // The failure is reported as code 103 with the reader's error code before base handling.
        new StatReporter(4, bookInfo.bookId + "-" + bookInfo.getCurSerialId()).code("103").detail("" + errorCode).report("0");
        super.onReaderLoadFailed(errorCode);
    }

    @Override
    protected boolean isActionAllowed(int action) {
        // File books block actions 72, 88, 104 and 105; every other action, and every action for
        // other books, is allowed.
        if (fileType == 1) {
            switch (action) {
                case 72:
                case 88:
                case 104:
                case 105:
                    return false;
                default:
                    break;
            }
        }

        return true;
    }

    public void onLoginFailed(int arg0, String arg1) {
    }

    public void onLoginSuccess() {
        // Cached content with return code 1005 or 1013 is requested again after login, with a
        // loading dialog and the word jump on. Toolbar tip 14 is hidden either way.
        StatTracer.getInstance().trace(886);
        NovelContentInfo bookContent = NovelDataManager.getInstance().getCachedContent(bookInfo.bookId, bookInfo.getCurSerialId());
        boolean needReload = bookContent != null && (bookContent.retCode == 1005 || bookContent.retCode == 1013);
        if (needReload) {
            requestCurrentChapter(true, false, true, true, false);
        }
        if (toolbar != null) {
            toolbar.showTip(14, false);
            toolbar.refresh();
        }
    }

    public void onOfflineDialogShow(String bookId, int iMaxChapters, OfflineDialogDownloader callback) {
        LogUtils.t("NovelContentPage", "onOfflineDialogShow:" + iMaxChapters + "," + bookId + "," + bookInfo.bookId);
        // Events for other books are ignored. The chapter limit is turned into an estimated byte size.
        if (!bookInfo.bookId.equals(bookId)) {
            return;
        }

        // An empty preTip adds no tip lines. The chapter estimate becomes estimateSize; when it is
        // 0, showDownloadDialog falls back to the whole book.
        showDownloadDialog(null, "", null, (int) NovelCacheFiles.estimateSize(iMaxChapters), callback);
    }

    public void onOfflineLoaingViewState(String bookId, boolean show) {
        // Events for other books are ignored. Showing uses loading type 10, which back() leaves
        // attached.
        if (!bookInfo.bookId.equals(bookId)) {
            return;
        }

        if (show) {
            if (loadingView == null) {
                loadingView = new ProgressDialog(ContextHolder.getAppContext(), getNovelContext());
                loadingView.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
            }
            loadingView.setup(1, MttResources.getString(R.string.novel_checking_offline),
                    MttResources.getColor(R.color.novel_loading_fg), MttResources.getColor(R.color.novel_loading_bg), 1);
            setLoadingView(loadingView, true, (byte) 10);
        } else {
            setLoadingView(loadingView, false, (byte) 0);
        }
    }

    public void onOfflineRefresh(String bookId) {
        if (chapterListView != null && bookInfo.bookId.equals(bookId)) {
            chapterListView.refresh(bookId, true);
        }
    }

    public void onOfflineUnsupport(String bookId, boolean byToolBar) {
        // Events for other books are ignored. Otherwise the loading view is detached and a
        // verification starts with message 16, whose arg1 records whether the toolbar started it.
        LogUtils.t("NovelContentPage", "onOfflineUnsupport verify:" + bookId + "," + bookInfo.bookId);
        if (!bookInfo.bookId.equals(bookId)) {
            return;
        }

        setLoadingView(loadingView, false, (byte) 0);
        Message message = uiHandler.obtainMessage(16);
        message.arg1 = byToolBar ? 1 : 0;
        handleVerifyMessage(message);
    }

    public boolean pageDown(boolean dummy) {
        return false;
    }

    public boolean pageUp(boolean dummy) {
        return false;
    }

    @Override
    public void switchSkin() {
        StatTracer.getInstance().trace(883);
        LogUtils.t("NovelContentPage", "switchSkin +++++++");
        super.switchSkin();
        LogUtils.t("NovelContentPage", "switchSkin ....... 50");
    }

    /**
     * Shows verification progress on the given loading view. The first start or progress event
     * captures the task and starts a loop: message 1 writes the percentage and reposts itself
     * every 50 ms until the finish event sends message 2. Its own main-looper handler keeps the
     * text updates on the main thread.
     */
    static class VerifyTaskObserver extends TaskObserverBase implements Handler.Callback {
        CacheVerifier.VerifyTask verifyTask = null;
        final ProgressDialog loadingView;
        final Handler uiHandler;

        public VerifyTaskObserver(ProgressDialog loadingView) {
            this.loadingView = loadingView;
            uiHandler = new Handler(Looper.getMainLooper(), this);
        }

        public void onTaskFinished(Task taskfinished) {
            LogUtils.t("NovelContentPage", "VerifyTaskObserver.onTaskFinished(" + taskfinished + ")");
            uiHandler.removeMessages(1);
            uiHandler.sendMessage(uiHandler.obtainMessage(2));
        }

        @Override
        public boolean handleMessage(Message msg) {
            boolean handled = true;
            switch (msg.what) {
                case 1: {
                    // Progress is clamped to 0..100 and formatted four characters wide with one
                    // decimal, zero-padded; e.g. 7 shows as "07.0%" and 42.5 as "42.5%".
                    String szText = MttResources.getString(R.string.novel_verifying_cache)
                            + String.format("%04.1f%%", Float.valueOf(Math.max(0.0F, Math.min(100.0F, verifyTask.progress))));
                    LogUtils.t("NovelContentPage", szText);
                    loadingView.setText(szText);
                    // 定时刷新进度
                    uiHandler.sendMessageDelayed(uiHandler.obtainMessage(1), 50);
                    break;
                }
                case 2:
                    uiHandler.removeMessages(1);
                    break;
                default:
                    handled = false;
                    break;
            }
            return handled;
        }

        public void onTaskProgress(Task task) {
            // Only the first progress event captures the task; a start event always replaces the
            // captured one.
            if (verifyTask == null && task instanceof CacheVerifier.VerifyTask) {
                verifyTask = (CacheVerifier.VerifyTask) task;
                LogUtils.t("NovelContentPage", "VerifyTaskObserver.onTaskProgress(" + task + ")");
                uiHandler.removeMessages(1);
                uiHandler.sendMessage(uiHandler.obtainMessage(1));
            }
        }

        public void onTaskStarted(Task task) {
            if (task instanceof CacheVerifier.VerifyTask) {
                verifyTask = (CacheVerifier.VerifyTask) task;
                LogUtils.t("NovelContentPage", "VerifyTaskObserver.onTaskStarted(" + task + ")");
                uiHandler.removeMessages(1);
                uiHandler.sendMessage(uiHandler.obtainMessage(1));
            }
        }
    }
}
