/*
 * Reads a novel aloud inside the reader page. It feeds paragraphs from the reader into a
 * TtsPlayer, tracks what is queued and playing, and turns pages or loads the next chapter as
 * playback crosses their boundaries. Player callbacks post handler messages that handleMessage
 * routes to the notify and error methods, while fillTtsData hands the player new batches under the
 * queue lock. queue and cursor track buffered items, nextItem marks the reader position to
 * continue from, and pendingOps holds page and chapter boundaries until the reader reports the
 * page change. onReaderAttached must run first, since it sets the page and creates the player.
 */
package com.tencent.mtt.external.novel.tts;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.tencent.common.http.Apn;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.AppContextHolder;
import com.tencent.mtt.base.page.PageContainer;
import com.tencent.mtt.base.res.ResourceHelper;
import com.tencent.mtt.base.ui.ToastHelper;
import com.tencent.mtt.base.ui.notification.NotificationBar;
import com.tencent.mtt.base.utils.DeviceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.data.BookIdHelper;
import com.tencent.mtt.external.novel.base.data.ChapterDataSource;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.base.model.ChapterSplitterData;
import com.tencent.mtt.external.novel.base.plugin.PluginInfo;
import com.tencent.mtt.external.novel.base.plugin.PluginListener;
import com.tencent.mtt.external.novel.base.plugin.PluginStatus;
import com.tencent.mtt.external.novel.base.tts.NVTTSControllerBase;
import com.tencent.mtt.external.novel.base.tts.TtsItem;
import com.tencent.mtt.external.novel.base.tts.TtsPlayer;
import com.tencent.mtt.external.novel.base.tts.TtsStatReporter;
import com.tencent.mtt.external.novel.base.ui.ProgressDialog;
import com.tencent.mtt.external.novel.base.util.ChapterChargeHelper;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.shelf.ContentPageBase;
import com.tencent.mtt.external.novel.shelf.ReaderMenu;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.uifw2.base.ui.widget.QBRelativeLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBResources;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;
import com.tencent.mtt.uifw2.base.ui.widget.QBView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * One object serves as the pause dialog's cancel listener, the click listener for the menu and
 * notification, the plugin listener, the player callback and the reader listener. Every callback
 * works on the fields inherited from NVTTSControllerBase.
 */
public class NovelTtsController extends NVTTSControllerBase implements
        DialogInterface.OnCancelListener, View.OnClickListener, PluginListener,
        TtsPlayer.Callback, ContentPageBase.ReaderListener, ReaderMenu.ContentProvider {
    /**
     * Set by onReaderAttached. Many methods dereference it without a null check, so a page must be
     * attached before playback or menu calls.
     */
    ContentPageBase readerPage = null;
    /**
     * Non-null exactly while the loading overlay is added to readerPage.
     */
    ProgressDialog loadingView = null;
    /**
     * A chapter-loading chain started at a chapter end. Each step() returns the next loader, or
     * null once done. fillTtsData feeds nothing while it is non-null, and stopPlayback(0) cancels
     * it.
     */
    TtsController chapterLoader = null;

    /**
     * Built once by getMenuView. updateButtonWidths and onClick use these buttons, so getMenuView
     * must run before either.
     */
    QBRelativeLayout menuLayout = null;
    QBTextView femaleButton = null;
    QBTextView maleButton = null;
    QBTextView stopButton = null;

    /**
     * Hands the context held by the NovelInterfaceImpl singleton to the base controller.
     */
    public NovelTtsController() {
        super(NovelInterfaceImpl.getInstance().sContext);
    }

    @Override
    public int handleKeyEvent(KeyEvent event) {
        // Volume keys return 4 only while the player is in state 2; otherwise they fall through to
        // 3. On key down, the headset button opens pause dialog 1 in player state 2 and calls
        // stopAndResume in state 1. It returns 2 for both the down and the up event.
        int keyCode = event.getKeyCode();
        switch (keyCode) {
        case KeyEvent.KEYCODE_VOLUME_DOWN:
        case KeyEvent.KEYCODE_VOLUME_UP:
            if (player.getState() == 2)
                return 4;
            break;
        case KeyEvent.KEYCODE_HEADSETHOOK:
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if (player.getState() == 2)
                    pauseAndShowDialog(1);
                else if (player.getState() == 1)
                    stopAndResume();
            }
            return 2;
        }
        return 3;
    }

    @Override
    public int updateButtonWidths(View landscapeButtons) {
        // Marks the selected voice from voiceFlags[1]: true selects the female button.
        femaleButton.setSelected(voiceFlags[1]);
        maleButton.setSelected(!voiceFlags[1]);
        int w = readerPage.getWidth();
        RelativeLayout.LayoutParams llp = (RelativeLayout.LayoutParams) femaleButton.getLayoutParams();
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) maleButton.getLayoutParams();
        // Splits the page width between the two buttons around three margins: left, middle and
        // right. With a 1080-pixel page and 30-pixel margins, each button gets (1080 - 90) / 2 =
        // 495 pixels.
        llp.width = rlp.width = (w - (llp.leftMargin * 3)) / 2;
        femaleButton.setLayoutParams(llp);
        maleButton.setLayoutParams(rlp);
        return ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected void resumePlayback() {
        // State 1 resumes the paused player. States 102 and 103 are the statuses
        // startFromCurrentPage and the voice buttons pass to stopPlayback. Both cancel the delayed
        // restart (messages 6 and 1) and restart at once, either from the reader's page or by
        // resynthesizing the queue. An open pause dialog is closed in every case.
        int state = getState();
        LogUtils.t("NovelTTSController", "resume() state=" + state);
        switch (state) {
        case 1:
            player.resume();
            break;
        case 102:
            handler.removeMessages(6);
            handler.removeMessages(1);
            startFromCurrentPage(true);
            showLoadingView(false);
            break;
        case 103:
            handler.removeMessages(6);
            handler.removeMessages(1);
            restartSynthesis();
            showLoadingView(false);
            break;
        default:
            break;
        }
        if (pauseDialog != null) {
            pauseDialog.dismiss();
            pauseDialog = null;
        }
    }

    protected void stopPlayback(int status) {
        // Stops the player and resets pending work, and status decides how much survives. 103
        // keeps the queue so restartSynthesis can speak the cached paragraphs again. 102 clears it
        // so playback restarts from the reader's page. 0 is a full stop that also releases focus,
        // lock, loader, overlay and dialog.
        pendingState = status;
        LogUtils.t("NovelTTSController", "stop(" + status + ") stack=" + Arrays.deepToString(new Exception().getStackTrace()));
        if (player.getState() != 0) {
            player.stop();
        }
        if (readerPage != null && readerPage.reader != null)
            readerPage.reader.doAction(42, new Bundle(), null);
        // Drops every delayed controller message except 7: scheduled restarts (1, 6), player
        // events (2, 3), errors (4), the loading overlay (5) and menu auto-hide (8).
        for (int msgId : new int[] { 1, 2, 3, 4, 5, 6, 8 }) {
            handler.removeMessages(msgId);
        }
        // The saved resume point and any awaited boundaries refer to positions that no longer
        // apply after a stop.
        pendingParaId = -1;
        pendingSeek = 0;
        pendingOps.clear();
        if (status != 103) {
            synchronized (queue) {
                queue.clear();
                // Pointing cursor at nextItem with paragraph -1 of the reading chapter makes the
                // next fillTtsData query the reader from that chapter.
                nextItem.chapterId = getReadingChapterId();
                nextItem.paraId = -1;
                nextItem.type = 0;
                cursor = nextItem;
            }
        }
        if (status == 0) {
            // refreshReaderState may have moved the frame controller during playback, so it is set
            // back to the reader's own status when the two differ.
            int readerStatus = getNovelContext().readerStatus.getStatus();
            if (readerStatus != getNovelContext().getFrameController().currentState) {
                getNovelContext().getFrameController().setState(readerStatus, readerPage.reader);
            }
            if (DeviceUtils.getSdkVersion() >= 8) {
                AudioManager mgr = (AudioManager) AppContextHolder.getAppContext().getSystemService(
                        Context.AUDIO_SERVICE);
                mgr.abandonAudioFocus(audioFocusListener);
            }
            // Gives back the lock taken in startPlay. This is the only place in the class that
            // releases it.
            playbackLock.release();
            if (chapterLoader != null) {
                chapterLoader.cancel();
            }
            chapterLoader = null;
            hideLoadingView();
            if (pauseDialog != null) {
                pauseDialog.dismiss();
                pauseDialog = null;
            }
        }
    }

    @Override
    public void onPlayStateChange(int newState, int dialogTitleId, int positiveButtonId) {
        // newState 1 opens the menu with entry type 5. Then a player in state 2 is paused, or a
        // pending restart in state 102 or 103 is cancelled.
        if (newState == 1) {
            setMenuVisible(true, 5);
        }
        int oldState = getState();
        switch (oldState) {
        case 2:
            player.pause();
            break;
        case 102:
        case 103:
            handler.removeMessages(6);
            handler.removeMessages(1);
            break;
        default:
            break;
        }
        hideLoadingView();
        if (newState == 3) {
            LogUtils.t("NovelTTSController", "pauseAndShowDialog() state=" + oldState + " stack=" + Arrays.deepToString(new Exception().getStackTrace()));
            // The dialog is built only when the old state was neither 0 nor 1 and no dialog is
            // open. Its text joins the given title resource and the shared hint.
            if (oldState != 1 && oldState != 0 && pauseDialog == null) {
                String title = ResourceHelper.getString(dialogTitleId);
                String message = title + "\n" + ResourceHelper.getString(R.string.tts_pause_dialog_hint);
                pauseDialog = new NVTTSControllerBase.PauseDialog(this, message,
                        ResourceHelper.getString(positiveButtonId),
                        ResourceHelper.getString(R.string.tts_pause_dialog_cancel));
            }
        }
        // pauseFlag is later read by onPageShown, onActivityResume and onReaderReady to decide
        // whether to show the menu or resume.
        pauseFlag = newState;
    }

    @Override
    public void onReaderNotify(int notifyId, Object args, Object ext) {
        switch (notifyId) {
        case 6:
            LogUtils.t("NovelTTSController", "IReaderCallbackListener.NOTIFY_CHANGEPAGE args=" + args);
            // An empty pendingOps means this controller did not request the turn, so while playing
            // it is treated as the user moving. Playback stops with 102 and, unless the menu is
            // open, restarts from the new page 300 ms later through message 1.
            if (pendingOps.isEmpty()) {
                if (getState() != 0) {
                    LogUtils.t("NovelTTSController", "发现预期之外的翻页/翻章操作 action="
                            + (notifyId == 6 ? "NOTIFY_CHANGEPAGE" : "NOTIFY_CHAPTERCHANGE")
                            + " args=" + args + " menuShowing="
                            + readerPage.isMenuShowing(5));
                    stopPlayback(102);
                    handler.removeMessages(1);
                    if (!readerPage.isMenuShowing(5)) {
                        handler.sendMessageDelayed(handler.obtainMessage(1), 300);
                        showLoadingView(false);
                    }
                }
            } else {
                LogUtils.t("NovelTTSController", "收到预期之内的翻页/翻章操作 action=" + (notifyId == 6 ? "NOTIFY_CHANGEPAGE" : "NOTIFY_CHAPTERCHANGE") + " args=" + args
                        + " pending.size=" + pendingOps.size());
                // An expected turn consumes the oldest boundary, except a chapter end while the
                // reader still reports a chapter before cursor's. Example: chapter 7 ends, so
                // nextItem and cursor point at chapter 8. A notification carrying ChapterId 7
                // leaves that chapter end pending.
                TtsItem item = pendingOps.peek();
                boolean suppress = true;
                if (item != null && item.type == 2 && ((Bundle) args).getInt("ChapterId") < cursor.chapterId) {
                    suppress = false;
                }
                if (suppress)
                    pendingOps.poll();
                // Remaining boundaries are replayed one at a time: message 7 runs
                // flushPendingOperations on the new head.
                if (!pendingOps.isEmpty()) {
                    handler.removeMessages(7);
                    handler.obtainMessage(7).sendToTarget();
                }
            }
            break;
        case 13:
            if (args instanceof Bundle) {
                // Only in state 1: resumes when the chapter in the bundle, or the current serial
                // id if the bundle has none, equals 1.
                if (getState() == 1) {
                    Bundle result = (Bundle) args;
                    int serialId = readerPage.bookInfo.getCurrentSerialId();
                    if (result.containsKey("ChapterId"))
                        serialId = result.getInt("ChapterId");
                    if (serialId == 1) {
                        LogUtils.t("NovelTTSController", "NOTIFY_ISATBEGIN 继续朗读");
                        resumePlayback();
                    }
                }
            }
            break;
        case 33:
            // A turn announced during playback with no boundary pending was not requested here.
            // Playback pauses with dialog 0, and the reader gets action 42 with an empty bundle,
            // as on stop.
            if (pendingOps.isEmpty() && getState() != 0) {
                LogUtils.t("NovelTTSController", "意料之外的“即将翻页”事件 args=" + args);
                pauseAndShowDialog(0);
                readerPage.reader.doAction(42, new Bundle(), null);
            }
            break;
        case 34:
            LogUtils.t("NovelTTSController", "翻页事件被取消，立即恢复语音阅读 args=" + args);
            resumePlayback();
            break;
        default:
            break;
        }
    }

    public void queueTtsPlaying(TtsItem item) {
        // Message 2 defers notifyTtsPlaying to handleMessage, so reader and view updates run on
        // the handler rather than in the player's call.
        handler.obtainMessage(2, item).sendToTarget();
    }

    public void queueTtsFinished(TtsItem item) {
        // Message 3 defers notifyTtsPlayFinished, while the purchase check below runs immediately
        // in the caller.
        handler.obtainMessage(3, item).sendToTarget();
        // the appended purchase paragraph pauses playback once it has been read
        if (item.type == 0 && item.paraId == Integer.MAX_VALUE - 1) {
            pauseAndShowDialog(2);
        }
    }

    @Override
    public void onReaderAttached(ContentPageBase page) {
        readerPage = page;
        // Each attach replaces the page and builds a new player bound to it and to the novel
        // context.
        player = new TtsPlayer(this, getNovelContext());
    }

    public void onTtsError(String msg) {
        // Message 4 makes showTtsError toast the text and stop playback on the handler.
        handler.obtainMessage(4, msg).sendToTarget();
    }

    /**
     * Fills sentences with the player's next batch, under the queue lock, and appends the same
     * items to queue. It returns early, leaving sentences untouched, while a chapter load is still
     * running or when the reader has not yet turned to cursor's chapter. After a voice change it
     * returns the cached queue instead of new text.
     */
    public void fillTtsData(List<TtsItem> sentences) {
        synchronized (queue) {
            LogUtils.t("NovelTTSController", "fillTTSData() mCursor=" + cursor + ", mQueue={" + queue.peek() + " ... " + queue.size() + "}, mNext=" + nextItem + " readSid="
                    + readerPage.bookInfo.getReadSerialId() + " curSid=" + readerPage.bookInfo.getCurrentSerialId());
            // A cursor of type 2 means the previous batch ended a chapter. Each call advances the
            // loader one step, and nothing is fed until step() returns null.
            if (cursor != null && cursor.type == 2) {
                if (chapterLoader != null) {
                    chapterLoader = chapterLoader.step();
                }
                if (chapterLoader != null) {
                    return;
                }
            }
            // restartSynthesis points cursor at the queue head, so a cursor other than nextItem
            // signals resynthesis. The cached items go back to the player as they are, and cursor
            // returns to nextItem for later batches.
            if (cursor != nextItem) {
                cursor = nextItem;
                if (!queue.isEmpty()) {
                    sentences.clear();
                    sentences.addAll(queue);
                    return;
                }
            }
            // The last batch ended a chapter but the reader still shows the earlier one. Reading
            // now would fetch the next chapter's pages before the reader has turned.
            if (cursor.chapterId != getReadingChapterId()) {
                LogUtils.t("NovelTTSController", "cursor越过了章节末尾，但reader还没有翻章，为保障逻辑状态，暂时不读取下一章的分页信息 cursor=" + cursor + " readSid=" + readerPage.bookInfo.getReadSerialId() + " curSid="
                        + readerPage.bookInfo.getCurrentSerialId());
                return;
            }
            Bundle args = new Bundle();
            Bundle result = new Bundle();
            args.putInt("ChapterId", cursor.chapterId);
            args.putInt("ParaId", cursor.paraId);
            // Action 41 asks the reader for the items from cursor's position. The result holds the
            // list, plus ChapterId and ParaId of where the following batch starts, which become
            // nextItem below.
            readerPage.reader.doAction(41, args, result);
            int chapterId = result.getInt("ChapterId");
            int paraId = result.getInt("ParaId");
            LogUtils.t("NovelTTSController", "从reader获取到分段分页信息+++++++");
            LinkedList<TtsItem> data = new LinkedList<TtsItem>();
            ArrayList<Bundle> list = result.getParcelableArrayList("List");
            if (list != null) {
                for (Bundle sentence : list) {
                    if (sentence == null)
                        continue;
                    TtsItem item = new TtsItem();
                    item.type = sentence.getInt("Type");
                    // Only type 0 items carry text and empty ones are dropped. Other types are
                    // boundaries kept with just their type set.
                    if (item.type == 0) {
                        item.chapterId = sentence.getInt("ChapterId");
                        item.paraId = sentence.getInt("ParaId");
                        item.content = sentence.getString("Content");
                        if (TextUtils.isEmpty(item.content))
                            continue;
                        // resume a saved session from the paragraph it stopped at
                        if (item.paraId == pendingParaId) {
                            item.seek = pendingSeek;
                            pendingParaId = -1;
                            // Discarding what was gathered so far makes the batch begin at the
                            // saved paragraph, with its seek applied. pendingParaId is cleared so
                            // this happens once.
                            data.clear();
                        }
                        LogUtils.t("NovelTTSController", "  reader分段：" + item);
                    } else {
                        LogUtils.t("NovelTTSController", "  reader分隔符：" + sentence);
                    }
                    data.add(item);
                }
            }
            LogUtils.t("NovelTTSController", "从reader获取到分段分页信息-------");
            if (!data.isEmpty()) {
                TtsItem last = data.getLast();
                // A following position at paragraph 0 of a later chapter means this batch ends its
                // chapter. A trailing boundary of another type is then retyped as 2, the chapter
                // end that starts the chapter loader.
                if (chapterId > cursor.chapterId && paraId == 0 && last.type != 0) {
                    LogUtils.t("NovelTTSController", "矫正末尾分页符 -> 章节末尾");
                    last.type = 2;

                    // 通过检查数据源，获知本章是否需要付费
                    boolean isAllowed = false;
                    ChapterDataSource dataSource = getNovelContext().getChapterDataSource();
                    NovelInfo novel = readerPage.bookInfo;
                    // Books of type 3 and local books ask ChapterChargeHelper. Others use splitter
                    // data, reloaded when missing or cached for another serial. A chapter with
                    // price or discount above 0 that is not marked purchased gets the notice.
                    int rule = BookIdHelper.getBookType(novel.bookId);
                    if (rule != 3 && !novel.isLocal()) {
                        ChapterSplitterData splitterData = dataSource.findSplitterData(novel.bookId, cursor.chapterId);
                        if (splitterData == null || splitterData.serialId != cursor.chapterId) {
                            splitterData = dataSource.loadSplitterData(cursor.chapterId, novel, false, 0, "", 0, 0, false, false, false, null);
                        }
                        ChapterInfo serialInfo = dataSource.findChapterInfo(novel.bookId, cursor.chapterId);
                        if (splitterData != null && (splitterData.price > 0 || splitterData.discountPrice > 0) && serialInfo != null && !serialInfo.purchased) {
                            isAllowed = true;
                        }
                    } else {
                        isAllowed = ChapterChargeHelper.getChargeState(novel, cursor.chapterId) != 0;
                    }
                    // 若有付费信息，添加一段数据
                    if (isAllowed) {
                        // The notice uses the purchase view's price text and goes just before the
                        // chapter-end item. Its paraId of Integer.MAX_VALUE - 1 is how
                        // queueTtsFinished and notifyTtsPlayFinished recognise it.
                        if (readerPage.purchaseView != null) {
                            TtsItem purchase = new TtsItem();
                            purchase.type = 0;
                            purchase.chapterId = cursor.chapterId;
                            purchase.paraId = Integer.MAX_VALUE - 1;
                            purchase.content = readerPage.purchaseView.priceText.getText().toString();
                            if (!TextUtils.isEmpty(purchase.content)) {
                                data.add(data.size() - 1, purchase);
                                LogUtils.t("NovelTTSController", "追加章节付费信息: " + purchase.content);
                            } else {
                                LogUtils.t("NovelTTSController", "追加章节付费信息失败: 没有付费信息");
                            }
                        } else {
                            LogUtils.t("NovelTTSController", "追加章节付费信息失败: 没有PurchaseView");
                        }
                    }
                    // 朗读到书末尾
                    if (cursor.chapterId >= readerPage.bookInfo.serialNum) {
                        TtsItem endinfo = new TtsItem();
                        endinfo.type = 0;
                        endinfo.chapterId = cursor.chapterId;
                        endinfo.paraId = Integer.MAX_VALUE;
                        endinfo.content = ResourceHelper.getString(R.string.tts_book_end);
                        data.add(data.size() - 1, endinfo);
                        LogUtils.t("NovelTTSController", "已到达本书末尾 serialNum=" + readerPage.bookInfo.serialNum);
                    }
                }
                // nextItem takes the batch's last type, so the next call, with cursor equal to
                // nextItem, sees a chapter end and waits for the loader.
                nextItem.type = last.type;
                pendingParaId = -1;
                pendingSeek = 0;
            }
            // Set even for an empty batch, so the next call continues from the position the reader
            // reported.
            nextItem.chapterId = chapterId;
            nextItem.paraId = paraId;
            LogUtils.t("NovelTTSController", "fillTTSData() mCursor=" + cursor + " list.size=" + (list == null ? -1 : list.size()) + " data.size=" + data.size());
            sentences.clear();
            sentences.addAll(data);
            queue.addAll(data);
        }
    }

    void startFromCurrentPage(boolean autoScroll) {
        LogUtils.t("NovelTTSController", "startFromCurrentPage(" + autoScroll + ")");
        // With autoScroll, this resets the queue and cursor to the reading chapter, clears
        // boundaries and the first-sound time, and starts the player in the selected voice.
        // Otherwise it stops with 102, or only records 102 when idle, and schedules message 1,
        // which calls back here with autoScroll true after 300 ms.
        if (autoScroll) {
            synchronized (queue) {
                queue.clear();
                nextItem.chapterId = getReadingChapterId();
                nextItem.paraId = -1;
                nextItem.type = 0;
                cursor = nextItem;
            }
            pendingOps.clear();
            firstSoundTick = 0;
            player.start(voiceFlags[1]);
        } else {
            if (getState() != 0)
                stopPlayback(102);
            else
                pendingState = 102;
            handler.removeMessages(1);
            handler.sendMessageDelayed(handler.obtainMessage(1), 300);
        }
    }

    void setMenuVisible(boolean visible, int entryType) {
        readerPage.showMenu(visible, true, entryType, true);
        // Any explicit show or hide cancels a pending auto-hide (message 8).
        handler.removeMessages(8);
    }

    @Override
    public boolean saveState(Bundle bundle) {
        boolean saved = false;
        // Saves only while playing. The current item's paragraph id and seek go to the bundle for
        // restoreState, and true is returned even if the player has no current item.
        if (getState() != 0) {
            TtsItem item = player.getCurrentItem();
            LogUtils.t("NovelTTSController", "缓存当前朗读状态: " + item);
            if (item != null) {
                bundle.putInt("book_tts_par_id", item.paraId);
                bundle.putInt("book_tts_seek", item.seek);
            }
            saved = true;
        }
        return saved;
    }

    protected void stopAndResume() {
        // Used when a key, input, menu key or close request arrives while a menu is open: the menu
        // closes and playback resumes.
        setMenuVisible(false, 0);
        resumePlayback();
    }

    @Override
    public void onReaderAction(int action, Object arg1, Object arg2) {
        switch(action) {
        case 19:
            // During playback, opening a chapter restarts from the reader's page only if it is the
            // chapter being read. That chapter comes from the first queued paragraph. If none is
            // queued, it comes from nextItem, one less when nextItem sits at paragraph 0: nextItem
            // at (12, 0) gives 11.
            if (arg1 instanceof Bundle) {
                int state = getState();
                if (state == 0 || state == 1)
                    break;
                int serialId = ((Bundle) arg1).getInt("ChapterID");
                if (serialId > 0) {
                    int sid = 0;
                    synchronized (queue) {
                        Iterator iter = queue.iterator();
                        while (iter.hasNext()) {
                            TtsItem item = (TtsItem) iter.next();
                            if (item.type == 0) {
                                sid = item.chapterId;
                                break;
                            }
                        }
                        if (sid == 0 && nextItem != null)
                            sid = nextItem.chapterId - (nextItem.paraId == 0 ? 1 : 0);
                    }
                    LogUtils.t("NovelTTSController", "onReaderDoneAction(OPENCHAPTER) currentSid=" + sid + " serialId=" + serialId);
                    if (sid == serialId) {
                        startFromCurrentPage(false);
                        showLoadingView(false); // 切换用户选择的章节时，及时显示loading
                    }
                }
            }
            break;
        default:
            break;
        }
    }

    @Override
    public boolean handleReaderInput(int action, int value, int type) {
        // While playing, any input with a menu open hides it and resumes, and input of type 2
        // opens pause dialog 1; both return true. All other input returns false, playing or not.
        boolean consumed = true;
        if (getState() != 0) {
            if (readerPage.isMenuShowing(-1)) {
                stopAndResume();
                return consumed;
            }
            if (type == 2) {
                pauseAndShowDialog(1);
                return consumed;
            }
        }
        return false;
    }

    @Override
    public boolean restoreState(Bundle bundle) {
        boolean restored = false;
        // Loads the saved paragraph and seek into pendingParaId and pendingSeek. fillTtsData
        // applies them when that paragraph next comes from the reader.
        if (bundle.containsKey("book_tts_par_id")) {
            pendingParaId = bundle.getInt("book_tts_par_id");
            pendingSeek = bundle.getInt("book_tts_seek");
            LogUtils.t("NovelTTSController", "读取到需要回复的会话：parId=" + pendingParaId + " seek=" + pendingSeek);
            restored = true;
        }
        return restored;
    }

    @Override
    public void onSoundFocusLoss(int reason) {
        // Losing audio focus pauses with dialog 2 unless the state is 0 or 1.
        int state = getState();
        if (state != 0 && state != 1)
            pauseAndShowDialog(2);
    }

    int getReadingChapterId() {
        // The reader's read serial id. Playback restarts from this chapter, and fillTtsData waits
        // until cursor reaches it.
        return readerPage.bookInfo.getReadSerialId();
    }

    void notifyTtsPlaying(TtsItem sentence) {
        LogUtils.t("NovelTTSController", "notifyTTSPlayingAsync +++++++ " + sentence);
        Bundle args = new Bundle();
        IReader notifyto = readerPage.reader;
        // A text item makes the reader go to its chapter and paragraph through action 42, trims
        // the queue, and hides the overlay. Boundary types only log.
        switch (sentence.type) {
        case 0:
            args.putInt("ChapterId", sentence.chapterId);
            args.putInt("ParaId", sentence.paraId);
            notifyto.doAction(42, args, null);
            // items before the one now playing are no longer needed in the queue
            synchronized (queue) {
                for (TtsItem item : queue) {
                    if (item.equals(sentence)) {
                        // Removes from the front until the matched item is the head. If nothing
                        // matches, the queue is unchanged.
                        while (queue.peek() != item) {
                            queue.removeFirst();
                        }
                        break;
                    }
                }
            }
            // Set only once per start. It is reset to 0 by startFromCurrentPage(true) and
            // restartSynthesis, and read by the voice-switch throttle.
            if (firstSoundTick == 0)
                firstSoundTick = System.currentTimeMillis();
            hideLoadingView();
            break;
        default:
            break;
        }
        LogUtils.t("NovelTTSController", "notifyTTSPlayingAsync ------- " + sentence);
    }

    void notifyTtsPlayFinished(TtsItem sentence) {
        LogUtils.t("NovelTTSController", "notifyTTSPlayFinAsync ++++++ " + sentence);
        synchronized (queue) {
            TtsItem head = queue.peek();
            // If the finished item matches the head but has shorter text, the head is shortened by
            // that length rather than removed. For example, head "ABCDEF" after finishing "ABC"
            // becomes "DEF".
            if (sentence.equals(head)) {
                if (!TextUtils.isEmpty(head.content) && !TextUtils.isEmpty(sentence.content) && sentence.content.length() < head.content.length()) {
                    head.content = head.content.substring(sentence.content.length());
                } else {
                    queue.removeFirst();
                }
            }
        }
        Bundle args = new Bundle();
        IReader notifyto = readerPage.reader;
        switch (sentence.type) {
        case 0:
            // Finishing the purchase notice ends playback fully, with a toast and report code 2.
            if (sentence.paraId == Integer.MAX_VALUE - 1) {
                stopPlayback(0);
                ToastHelper.show(R.string.tts_stopped, 1);
                TtsStatReporter.getInstance().report(2, getNovelContext());
            }
            break;
        case 1:
            LogUtils.t("NovelTTSController", "到达分页边界 pending.size=" + pendingOps.size() + " pageActive=" + pageActive);
            // A page break joins pendingOps. Only the first pending one turns the page now; later
            // ones wait for onReaderNotify to replay them through message 7. turnPage's second
            // argument is true while the page is not active.
            pendingOps.add(sentence);
            notifyto.doAction(42, args, null);
            if (pendingOps.size() == 1)
                readerPage.turnPage(true, !pageActive);
            break;
        case 2:
            LogUtils.t("NovelTTSController", "到达章尾 pending.size=" + pendingOps.size());
            NovelInfo info = readerPage.bookInfo;
            // At or past the book's serialNum the book is done. Otherwise the chapter end waits in
            // pendingOps, and the first one starts a TtsController from nextItem unless a loader
            // is already running.
            if (getReadingChapterId() >= info.serialNum) {
                stopPlayback(0);
                ToastHelper.show(R.string.tts_book_end, 1);
                TtsStatReporter.getInstance().report(2, getNovelContext());
            } else {
                pendingOps.add(sentence);
                notifyto.doAction(42, args, null);
                if (pendingOps.size() == 1 && chapterLoader == null) {
                    chapterLoader = new TtsController(this, nextItem, readerPage).step();
                }
            }
            break;
        default:
            break;
        }
        LogUtils.t("NovelTTSController", "notifyTTSPlayFinAsync ------- " + sentence);
    }

    public void onTtsEngineUnloaded(PluginInfo engine) {
        // The listener is removed only for events about the synthesizer plugin requested in
        // startPlay.
        if ("com.qq.wx.offlinevoice.synthesizer".equals(engine.packageName)) {
            getNovelContext().getPluginManager().removeListener(this);
        }
    }

    public void onTtsEngineReady(PluginInfo engine) {
    }

    public void onTtsEngineLoaded(PluginInfo engine) {
    }

    public void onTtsEngineError(PluginInfo engine) {
    }

    public void onTtsEngineChanged(PluginInfo engine) {
        if ("com.qq.wx.offlinevoice.synthesizer".equals(engine.packageName)) {
            getNovelContext().getPluginManager().removeListener(this);
        }
    }

    public void onTtsEngineDownloaded(PluginInfo engine) {
        if ("com.qq.wx.offlinevoice.synthesizer".equals(engine.packageName)) {
            getNovelContext().getPluginManager().removeListener(this);
            // The notification registers this controller as its action listener. A click reaching
            // onClick from a view other than the menu buttons takes the last branch, which checks
            // for a block reason and calls startPlay.
            String title = engine.name + ResourceHelper.getString(R.string.tts_engine_download_title_middle)
                    + ResourceHelper.getString(R.string.tts_engine_download_title_end);
            String message = ResourceHelper.getString(R.string.tts_engine_download_message);
            NotificationBar note = new NotificationBar(title, message, 3000);
            note.setOnActionClickListener(this);
            note.show();
        }
    }

    public void onTtsEngineStarted(PluginInfo engine) {
    }

    @Override
    @SuppressLint("InlinedApi")
    public void startPlay() {
        // Ignored while already playing. If the synthesizer plugin is still pending, the
        // controller registers for plugin events and returns without starting.
        if (getState() != 0) {
            LogUtils.t("NovelTTSController", "startPlay() state=" + getState() + ", sdk=" + DeviceUtils.getSdkVersion());
        } else if (PluginStatus.PENDING == getNovelContext().getPluginManager()
                .requestPlugin("com.qq.wx.offlinevoice.synthesizer", readerPage.getContainer(), this, null)) {
            // wait for the engine plugin before starting
            getNovelContext().getPluginManager().addListener(this);
        } else {
            LogUtils.t("NovelTTSController", "startPlay() "
                    + (readerPage != null && readerPage.bookInfo != null ? readerPage.bookInfo.bookId + "|" + readerPage.bookInfo.bookName : "unknown content"));
            pendingState = 102;
            TtsStatReporter.getInstance().setBook(readerPage.bookInfo.bookId, readerPage.bookInfo.bookName);
            readerPage.showMenu(false, true, 0, true);
            refreshReaderState();
            pageActive = true;
            int voice = getNovelContext().settings.getTtsVoice();
            // Both voiceFlags entries come from the stored voice, so the synthesized and selected
            // voices agree and no resynthesis is pending. Bit 0 clear selects the female button.
            Arrays.fill(voiceFlags, (voice & 1) == 0);
            // Audio focus APIs exist from API level 8.
            if (DeviceUtils.getSdkVersion() >= 8) {
                audioFocusListener = new NVTTSControllerBase.AudioFocusListener(this);
                AudioManager mgr = (AudioManager) AppContextHolder.getAppContext().getSystemService(
                        Context.AUDIO_SERVICE);
                mgr.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
            }
            // The lock and the audio focus taken here are given back only by stopPlayback(0).
            playbackLock.acquire();
            startFromCurrentPage(true);
            showLoadingView(false);
        }
    }

    @Override
    public void onPageShown() {
        int state = getState();
        // When the page returns in state 1 after being hidden, the menu reopens if pauseFlag is 1
        // or 2.
        if (state != 0) {
            refreshReaderState();
        }
        // pageActive is cleared by onPageHidden and onActivityPause. It is passed inverted to
        // turnPage.
        if (!pageActive) {
            pageActive = true;
            if (state == 1) {
                if (pauseFlag == 2 || pauseFlag == 1) {
                    if (!readerPage.isMenuShowing(5))
                        setMenuVisible(true, 5);
                }
            }
        }
    }

    public boolean handleMessage(Message msg) {
        boolean consumed = false;
        // Dispatches the controller's handler messages and returns false for any other id.
        switch (msg.what) {
        case 1:
            consumed = true;
            startFromCurrentPage(true);
            break;
        case 2:
            consumed = true;
            notifyTtsPlaying((TtsItem) msg.obj);
            break;
        case 3:
            consumed = true;
            notifyTtsPlayFinished((TtsItem) msg.obj);
            break;
        case 4:
            consumed = true;
            showTtsError((String) msg.obj);
            break;
        case 5:
            consumed = true;
            showLoadingView(true);
            break;
        case 6:
            consumed = true;
            restartSynthesis();
            break;
        case 7:
            consumed = true;
            flushPendingOperations();
            break;
        case 8:
            LogUtils.t("NovelTTSController", "自动隐藏菜单");
            consumed = true;
            setMenuVisible(false, 0);
            break;
        default:
            break;
        }
        return consumed;
    }

    @Override
    public void onActivityResume() {
        // Acts only while the reader page is active. In state 1, a pauseFlag of 1 or 2 reopens the
        // menu and 4 resumes playback.
        if (readerPage.isActive()) {
            int state = getState();
            LogUtils.t("NovelTTSController", "onActivityResume() mPageActive=" + pageActive + " mPauseFlag=" + pauseFlag + " state=" + state);
            pageActive = true;
            if (state != 0) {
                refreshReaderState();
                if (state == 1) {
                    switch (pauseFlag) {
                    case 1:
                    case 2:
                        if (!readerPage.isMenuShowing(5))
                            setMenuVisible(true, 5);
                        break;
                    case 4:
                        resumePlayback();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onPageHidden() {
        // Hiding the page during playback pauses with dialog 2. Further hides do nothing until the
        // page is shown again.
        if (pageActive) {
            pageActive = false;
            if (getState() != 0)
                pauseAndShowDialog(2);
        }
    }

    @Override
    public void onActivityPause() {
        // Only clears pageActive and does not pause, so later turnPage calls pass true as their
        // second argument.
        if (readerPage.isActive()) {
            int state = getState();
            LogUtils.t("NovelTTSController", "onActivityPause() mPageActive=" + pageActive + " state=" + state);
            pageActive = false;
        }
    }

    @Override
    public boolean handleCloseRequest() {
        boolean consumed = false;
        // While playing, a close request with the menu open hides it and resumes. Otherwise it
        // stops fully, toasts and reports code 101. It is consumed only while playing.
        if (getState() != 0) {
            if (readerPage.isMenuShowing(5)) {
                stopAndResume();
            } else {
                stopPlayback(0);
                ToastHelper.show(R.string.tts_stopped, 1);
                TtsStatReporter.getInstance().put("l2_code", Integer.valueOf(101))
                        .report(1, getNovelContext());
            }
            consumed = true;
        }
        return consumed;
    }

    @Override
    public boolean isPlaying() {
        return getState() != 0;
    }

    @Override
    public boolean handleMenuKey() {
        boolean consumed = false;
        if (getState() != 0) {
            if (readerPage.isMenuShowing(-1))
                stopAndResume();
            else
                pauseAndShowDialog(1);
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onTtsCancelled() {
        // A full stop, then the player is released and the plugin listener dropped before
        // reporting code 3.
        stopPlayback(0);
        player.release();
        getNovelContext().getPluginManager().removeListener(this);
        TtsStatReporter.getInstance().report(3, getNovelContext());
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Reports the cancel with a network code: 401 when offline, 403 on Wi-Fi, 402 otherwise.
        int status = 402;
        if (!Apn.isNetworkConnected())
            status = 401;
        else if (Apn.isWifiMode())
            status = 403;
        TtsStatReporter.getInstance().setBook(readerPage.bookInfo.bookId, readerPage.bookInfo.bookName)
                .put("l2_code", Integer.valueOf(status))
                .report(4, getNovelContext());
        getNovelContext().getPluginManager().removeListener(this);
    }

    @Override
    public void onClick(View v) {
        // The stop button closes the menu, stops fully and reports code 102.
        if (v == stopButton) {
            setMenuVisible(false, 0);
            stopPlayback(0);
            TtsStatReporter.getInstance().put("l2_code", Integer.valueOf(102)).report(1, getNovelContext());
            return;
        } else if (v == femaleButton || v == maleButton) {
            // Voice clicks in state 2 are ignored until something has sounded and a second has
            // passed since the first sound. Example: first sound at 10000 ms, so a click at 10400
            // ms is ignored and one at 11200 ms is accepted.
            if (getState() == 2 && (firstSoundTick == 0 || System.currentTimeMillis() - firstSoundTick < 1000)) {
                LogUtils.t("NovelTTSController", "换声点击太频繁了，暂时不响应 mFirstSoundTick=" + firstSoundTick + " now=" + System.currentTimeMillis());
            } else {
                boolean female = v == femaleButton;
                voiceFlags[1] = female;
                femaleButton.setSelected(female);
                maleButton.setSelected(!female);
                // voiceFlags[0] is the voice already synthesized. A real change stops with 103,
                // keeping the queue, and runs restartSynthesis through message 6 after 300 ms.
                // Choosing the same voice again only resumes.
                if (voiceFlags[0] != voiceFlags[1]) {
                    stopPlayback(103);
                    handler.removeMessages(6);
                    handler.sendMessageDelayed(handler.obtainMessage(6), 300);
                    showLoadingView(false); // 切换发音人时，及时显示loading
                } else {
                    resumePlayback();
                }
                // 换音色动作导致的菜单消失，会在稍晚一些时隐藏
                handler.removeMessages(8);
                handler.sendMessageDelayed(handler.obtainMessage(8), 5000);
            }
        } else if (readerPage != null) {
            // Any other view starts playback when the page reports no block reason, first bringing
            // the reader page to the front of its container.
            String errorMsg = readerPage.getTtsBlockReason(this);
            if (TextUtils.isEmpty(errorMsg)) {
                PageContainer pageHost = readerPage.getContainer();
                if (pageHost != null) {
                    if (pageHost.getCurrentPage() != readerPage)
                        pageHost.gotoPage(readerPage);
                    startPlay();
                }
            } else {
                // The format's M is replaced by the reason, then its T by the title string.
                String format = ResourceHelper.getString(R.string.tts_unavailable_format).replace("M", errorMsg);
                String msg = format.replace("T", ResourceHelper.getString(R.string.tts_unavailable_title));
                ToastHelper.show(msg, 1);
            }
        }
    }

    @Override
    public int getEntryType() {
        // Matches the entry type that setMenuVisible and isMenuShowing use for the menu this
        // controller provides.
        return 5;
    }

    @Override
    public View getMenuView() {
        // Built once and reused. Fixed ids 201 to 206 let RelativeLayout rules anchor on views:
        // title top left, the voice buttons below it at left and right, a divider, then the stop
        // button.
        if (menuLayout == null) {
            menuLayout = new QBRelativeLayout(readerPage.getContext());
            menuLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            menuLayout.setBackgroundIds(0, R.color.tts_menu_bg);

            QBView vdiv = new QBView(readerPage.getContext());
            vdiv.setId(201);
            vdiv.setBackgroundIds(0, R.color.tts_menu_divider);
            RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            menuLayout.addView(vdiv, rlp);

            QBTextView text = new QBTextView(readerPage.getContext());
            text.setId(202);
            text.setTextColorId(R.color.tts_menu_title_text);
            text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            text.setFocusable(false);
            text.setClickable(false);
            text.setTextSize(ResourceHelper.getDimensionPixelSize(R.dimen.tts_menu_title_text_size));
            text.setText(ResourceHelper.getString(R.string.tts_menu_title));
            RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            titleParams.topMargin = ResourceHelper.getDimensionPixelOffset(R.dimen.tts_menu_title_margin_top);
            titleParams.leftMargin = ResourceHelper.getDimensionPixelOffset(R.dimen.tts_menu_margin);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            titleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            menuLayout.addView(text, titleParams);

            femaleButton = new TabButton(readerPage.getContext());
            femaleButton.setId(203);
            femaleButton.setText(ResourceHelper.getString(R.string.tts_voice_female));
            femaleButton.setOnClickListener(this);
            RelativeLayout.LayoutParams femaleParams = new RelativeLayout.LayoutParams(ResourceHelper.getDimensionPixelSize(R.dimen.tts_voice_button_width),
                    ResourceHelper.getDimensionPixelSize(R.dimen.tts_voice_button_height));
            femaleParams.topMargin = ResourceHelper.getDimensionPixelOffset(R.dimen.tts_voice_button_margin_top);
            femaleParams.leftMargin = titleParams.leftMargin;
            femaleParams.addRule(RelativeLayout.BELOW, text.getId());
            femaleParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            menuLayout.addView(femaleButton, femaleParams);

            maleButton = new TabButton(readerPage.getContext());
            maleButton.setId(204);
            maleButton.setText(ResourceHelper.getString(R.string.tts_voice_male));
            maleButton.setOnClickListener(this);
            // Copies the female button's size and mirrors its left margin as a right margin, which
            // matches the three margins updateButtonWidths subtracts.
            rlp = new RelativeLayout.LayoutParams(femaleParams.width, femaleParams.height);
            rlp.topMargin = femaleParams.topMargin;
            rlp.rightMargin = femaleParams.leftMargin;
            rlp.addRule(RelativeLayout.BELOW, text.getId());
            rlp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            menuLayout.addView(maleButton, rlp);

            vdiv = new QBView(readerPage.getContext());
            vdiv.setId(205);
            vdiv.setFocusable(false);
            vdiv.setBackgroundIds(QBResources.DEFAULT_ID, R.color.tts_menu_bottom_divider);
            rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1);
            rlp.topMargin = ResourceHelper.getDimensionPixelOffset(R.dimen.tts_menu_margin);
            rlp.addRule(RelativeLayout.BELOW, femaleButton.getId());
            rlp.addRule(RelativeLayout.BELOW, maleButton.getId());
            menuLayout.addView(vdiv, rlp);

            stopButton = new QBTextView(readerPage.getContext());
            stopButton.setId(206);
            stopButton.setGravity(Gravity.CENTER);
            stopButton.setText(ResourceHelper.getString(R.string.tts_exit));
            stopButton.setTextSize(ResourceHelper.getDimensionPixelOffset(R.dimen.tts_exit_text_size));
            stopButton.setFocusable(true);
            stopButton.setOnClickListener(this);
            stopButton.setBackgroundIds(0, R.color.tts_menu_bg, 0, R.color.tts_exit_bg_pressed);
            stopButton.setTextColorIds(R.color.tts_exit_text, R.color.tts_exit_text_pressed);
            stopButton.setClickable(true);
            rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ResourceHelper.getDimensionPixelSize(R.dimen.tts_exit_height));
            rlp.addRule(RelativeLayout.BELOW, vdiv.getId());
            menuLayout.addView(stopButton, rlp);
        }
        return menuLayout;
    }

    void restartSynthesis() {
        synchronized (queue) {
            LogUtils.t("NovelTTSController", "用户更改了声音设置 female=" + voiceFlags[1] + "，重新合成已缓存的段落 mQueue={" + queue.peek() + " ... " + queue.size() + "}");
            // Pointing cursor at the queue head makes the next fillTtsData return the cached
            // queue, so the same text is spoken again in the new voice. The chosen voice becomes
            // the synthesized one and is stored as 0 for the female button, 1 otherwise.
            cursor = queue.peek();
        }
        pendingOps.clear();
        firstSoundTick = 0;
        voiceFlags[0] = voiceFlags[1];
        getNovelContext().settings.setTtsVoice(voiceFlags[1] ? 0 : 1);
        player.start(voiceFlags[1]);
    }

    void flushPendingOperations() {
        // Performs the oldest boundary: a chapter end starts a loader if none is running, and a
        // page break turns the page. The item stays in pendingOps until onReaderNotify consumes
        // it.
        TtsItem item = pendingOps.peek();
        if (item != null) {
            LogUtils.t("NovelTTSController", "未决的翻页/翻章操作数：" + pendingOps.size() + " 立即执行" + item);
            switch (item.type) {
            case 2:
                if (chapterLoader == null) {
                    chapterLoader = new TtsController(this, nextItem, readerPage).step();
                }
                break;
            case 1:
                readerPage.turnPage(true, !pageActive);
                break;
            default:
                break;
            }
        }
    }

    void showTtsError(String msg) {
        // Shows the player's message, then stops fully and reports code 5.
        ToastHelper.show(msg, 1);
        LogUtils.t("NovelTTSController", "notifyTTSErrorAsync(" + msg + ")");
        stopPlayback(0);
        TtsStatReporter.getInstance().report(5, getNovelContext());
    }

    void showLoadingView(boolean show) {
        LogUtils.t("NovelTTSController", "showLoadingView(" + show + ")");
        if (show) {
            // At most one loading view exists; repeated requests do nothing until
            // hideLoadingView.
            if (loadingView == null) {
                loadingView = new ProgressDialog(AppContextHolder.getAppContext(), getNovelContext());
                loadingView.setup(1, ResourceHelper.getString(R.string.tts_loading), ResourceHelper.getColor(R.color.tts_loading_text),
                        ResourceHelper.getColor(R.color.tts_loading_bg), 1);
                loadingView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                readerPage.addView(loadingView);
            }
        } else {
            // show the loading view only if playback has not started within the delay
            handler.removeMessages(5);
            // hideLoadingView removes message 5, so if playback starts within 500 ms the overlay
            // never appears.
            handler.sendMessageDelayed(handler.obtainMessage(5), 500);
        }
    }

    void hideLoadingView() {
        LogUtils.t("NovelTTSController", "hideLoadingView()");
        if (loadingView != null) {
            readerPage.removeView(loadingView);
            loadingView.destroy();
            loadingView = null;
        }
        // Also cancels a delayed show, so a later message 5 cannot re-add the overlay.
        handler.removeMessages(5);
    }

    void refreshReaderState() {
        // Moves the frame controller to state 5 when the reader status is 7. stopPlayback(0) sets
        // it back to the reader's status.
        int state = getNovelContext().readerStatus.getStatus();
        if (state == 7)
            getNovelContext().getFrameController().setState(5, readerPage.reader);
    }

    @Override
    public void onReaderReady() {
        // Reopens the menu when the reader becomes ready with the player in state 1 and pauseFlag
        // 2.
        if (player.getState() == 1) {
            if (pauseFlag == 2) {
                if (!readerPage.isMenuShowing(5))
                    setMenuVisible(true, 5);
            }
        }
    }
}
