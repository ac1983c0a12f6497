/*
 * Plans the opening of the next chapter while text-to-speech reads. step checks whether the next
 * item's content is available. If it is, the chapter opens now on the main thread or is posted as
 * message 2. If not, step registers with the chapter data source, whose reply comes back through
 * onChapterUiEvent as a delayed message 1 that ends the request. The caller keeps calling step
 * while it returns this, and cancel drops the plan. The requesting flag and next are shared across
 * these paths, and every message runs on the main looper.
 */
package com.tencent.mtt.external.novel.tts;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.common.http.Apn;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.external.novel.base.model.NovelContentInfo;
import com.tencent.mtt.external.novel.base.data.BookFileUtils;
import com.tencent.mtt.external.novel.base.data.NovelMessage;
import com.tencent.mtt.external.novel.base.data.NovelPayListener;
import com.tencent.mtt.external.novel.base.tts.NVTTSControllerBase;
import com.tencent.mtt.external.novel.base.tts.TtsItem;
import com.tencent.mtt.external.novel.shelf.ContentPageBase;
import com.tencent.mtt.external.novel.shelf.NovelContentPage;
import com.tencent.mtt.external.res.ResString;

/** 打开下一章 */
class TtsController implements Handler.Callback, NovelPayListener {
    /** 正在请求下一章数据 */
    boolean requesting = false;

    /**
     * controller supplies the novel context and prompts, next is the pending item (null once
     * cancelled), container is the page whose bookInfo is checked, and handler dispatches to this
     * class on the main looper.
     */
    NVTTSControllerBase controller;
    TtsItem next;
    ContentPageBase container;
    Handler handler;

    /**
     * 准备打开下一章
     * 
     * @return 尚未打开时返回本计划，已打开或已取消时返回 null
     */
    public TtsController step() {
        // While a request is in flight this is returned without asking again, so repeated steps do
        // not register the listener twice.
        TtsController ret = this;

        if (next == null) {
            LogUtils.t("NovelTTSController", "已取消打开下一章的计划");
            ret = null;

        } else if (requesting) {
            LogUtils.t("NovelTTSController", "下一章还在请求中，暂不能打开下一章 " + next);

        } else {
            // Network state decides whether getContent may fetch, and on failure whether the user
            // is told there is no network.
            boolean mayRequest = Apn.isNetworkConnected();

            // 如果没有网络，而下一章不存在，无法打开
            if (isNextReady(mayRequest)) {

                LogUtils.t("NovelTTSController", "下一章数据已就绪，直接打开 " + next);

                // 下一章已就绪
                ret = null;
                // doOpen touches page views, so it runs directly only on the main looper's
                // thread; elsewhere it is posted as message 2.
                if (Thread.currentThread().getId() == handler.getLooper().getThread().getId()) {
                    doOpen();
                } else {
                    // ret is already null, so the plan ends here even though the open runs later.
                    handler.sendMessage(handler.obtainMessage(2));
                }
            } else {
                LogUtils.t("NovelTTSController", "下一章数据尚未就绪，暂不能打开下一章 mayRequest=" + mayRequest + " next=" + next);

                // 下一章数据不存在
                if (mayRequest) {

                    // Set before registering, because onChapterUiEvent ignores replies unless
                    // requesting is true.
                    requesting = true;
                    controller.getNovelContext().getChapterDataSource().addListener(this);

                } else {

                    // 无网络提示用户
                    if (Thread.currentThread().getId() == handler.getLooper().getThread().getId()) {
                        // ret stays this, so the plan survives for a later step. Off the main
                        // thread, message 3 carries the two string ids in arg1 and arg2 for
                        // handleMessage to pass to showPrompt.
                        controller.showPrompt(3, ResString.tts_no_network, ResString.tts_prompt_title);
                    } else {
                        handler.obtainMessage(3, ResString.tts_no_network, ResString.tts_prompt_title).sendToTarget();
                    }
                }
            }
        }

        return ret;
    }

    /**
     * 构建函数
     */
    public TtsController(NVTTSControllerBase controller, TtsItem info, ContentPageBase container) {
        // The handler is bound to the main looper whatever thread builds the plan, so doOpen and
        // prompts sent through it always run there.
        this.controller = controller;
        this.next = info;
        this.container = container;
        this.handler = new Handler(Looper.getMainLooper(), this);
    }

    @Override
    public void onChapterUiEvent(NovelMessage msg) {
        // Only type 2 messages are used. The result is forwarded as message 1 after 200 ms,
        // carrying msg.success as its object.
        if (msg.type == 2) {
            LogUtils.t("NovelTTSController", "打开正文的计划收到正文数据 mRequesting=" + requesting + ", mNext=" + next + ", callback=" + msg);
            if (requesting) {
                handler.sendMessageDelayed(handler.obtainMessage(1, msg.success), 200);
            }
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = true;
        switch (msg.what) {
        // Message 1 ends a request by unregistering, prompting on failure and clearing requesting.
        // It does nothing and returns false if cancel already cleared requesting.
        case 1: {
            if (requesting) {
                LogUtils.t("NovelTTSController", "打开正文的计划 mRequesting true -> false " + " req_result=" + msg.obj);

                // 请求返回，确认是下一章数据还是错误信息.
                controller.getNovelContext().getChapterDataSource().removeListener(this);

                // 如果无数据，提示用户
                if (!Boolean.TRUE.equals(msg.obj)) {
                    // A null or non-true result counts as failure, so the user is prompted that
                    // loading failed.
                    controller.showPrompt(3, ResString.tts_load_failed, ResString.tts_prompt_title);
                }

                // Nothing is opened here; the next step call re-checks readiness with the fetched
                // data.
                requesting = false;
            } else {
                ret = false;
            }
            break;
        }
        case 2: {
            doOpen();
            break;
        }
        case 3: {
            // The prompt is sent only when a controller is present.
            if (controller != null) {
                controller.showPrompt(3, msg.arg1, msg.arg2);
            }
            break;
        }
        default:
            ret = false;
        }
        return ret;
    }

    /** 取消打开下一章的计划 */
    public void cancel() {
        LogUtils.t("NovelTTSController", "打开下一章的计划已被取消 " + next);

        // A null next makes later step calls return null and isNextReady return false.
        // Removing queued message 1 keeps a late reply from prompting after cancel, and removing
        // message 2 keeps a posted open from running without next.
        next = null;
        handler.removeMessages(2);
        if (requesting) {
            controller.getNovelContext().getChapterDataSource().removeListener(this);
            handler.removeMessages(1);
            requesting = false;
        }
    }

    /** 判断下一章是否就绪 */
    boolean isNextReady(boolean mayRequest) {
        boolean isNextReady = false;

        if (next != null) {

            // 如果正文存在，则认为内容就绪
            boolean hasContent = false;
            // The file type is taken from the container's book. Type 0 uses the book's
            // isContentReady; types 2 and 3 count as ready at once; any other type, such as 1,
            // falls through to the chapter lookup below.
            switch (BookFileUtils.getFileType(container.bookInfo.bookId)) {
            case 0: {
                hasContent = container.bookInfo.isContentReady();
                break;
            }
            case 2:
            case 3:
                hasContent = true;
            default: {
                break;
            }
            }

            if (hasContent) {
                isNextReady = true;
            } else {
                // The next chapter is ready when getContent returns a response with non-empty
                // content for its chapter id; mayRequest decides whether that call may fetch.
                NovelContentInfo response = controller.getNovelContext().getChapterDataSource().getContent(next.chapterId, container.bookInfo, mayRequest, 0, "", 100, 0, false, false, false, null);
                if (response != null && !TextUtils.isEmpty(response.content)) {
                    isNextReady = true;
                }
            }
        }
        return isNextReady;
    }

    /** 执行打开下一章 */
    void doOpen() {
        LogUtils.t("NovelTTSController", "doOpen() mNext=" + next + " getCurrentSerialID=" + container.bookInfo.getCurrentSerialId());
        // Only items of type 2 act. If the next chapter id equals the current serial id, the
        // current chapter is requested again; otherwise the next chapter is opened. Resetting type
        // to 0 makes a repeated doOpen, such as a second queued message 2, do nothing.
        if (next.type == 2) {
            if (next.chapterId == container.bookInfo.getCurrentSerialId()) {
                ((NovelContentPage) container).requestCurrentChapter(true, false, true, false, false);
            } else {
                ((NovelContentPage) container).openNextChapter();
            }
            next.type = 0;
        }
    }

}
