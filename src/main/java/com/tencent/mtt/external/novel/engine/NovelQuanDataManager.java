/*
 * Caches book-review data for novels and fetches it from a shared requester, keeping only the
 * chapters around the reader's current position. getBookQuanPostInfos either returns a cached post
 * summary or sends the book-info and chapter-post requests and returns null. Results come back
 * later through onChapterUiEvent, which fills the caches and clears in-flight flags, so a later
 * call finds the data. All four maps belong to this instance; entries are keyed by bookId, or by
 * bookId with the chapter serial appended, and chapter-data events trigger a fresh fetch for the
 * book being read.
 */
package com.tencent.mtt.external.novel.engine;

import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.external.novel.base.MTT.QuanInfo;
import com.tencent.mtt.external.novel.base.MTT.QuanPostInfo;
import com.tencent.mtt.external.novel.base.MTT.getBookQuanInfoRsp;
import com.tencent.mtt.external.novel.base.MTT.getBookQuanPostInfoRsp;
import com.tencent.mtt.external.novel.base.data.ChapterDataSource;
import com.tencent.mtt.external.novel.base.data.NovelMessage;
import com.tencent.mtt.external.novel.base.data.NovelPayListener;
import com.tencent.mtt.external.novel.base.data.NovelQuanRequester;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NovelQuanDataManager implements NovelPayListener {

    /**
     * Per-book support flag. A missing entry means unknown and is treated like true; false is
     * stored only when the info reply has ret 1, and after that every post lookup for the book
     * returns null.
     */
    private Map<String, Boolean> bookSupportMap = new HashMap<String, Boolean>();
    /**
     * Book-level review info per bookId, filled only by type 27 replies; its quanId is attached to
     * later post requests.
     */
    private Map<String, QuanInfo> bookQuanInfoMap = new HashMap<String, QuanInfo>();
    /**
     * In-flight markers. The key is either a bare bookId, for the info request, or bookId plus a
     * serial, for a chapter's posts; the reply handlers remove them so a failed request can be
     * sent again.
     */
    private Map<String, Boolean> requestingMap = new HashMap<String, Boolean>();
    /**
     * Post summaries keyed by bookId plus serial, so book "b1" chapter 12 is stored under "b112";
     * pruned to the current read window on each fetch.
     */
    private Map<String, QuanPostInfo> bookQuanPostMap = new HashMap<String, QuanPostInfo>();

    NovelQuanRequester requester = null;
    ChapterDataSource chapterDataSource = null;

    public NovelQuanDataManager(NovelQuanRequester requester,ChapterDataSource chapterDataSource) {
        this.requester = requester;
        this.chapterDataSource = chapterDataSource;
        // Registration is what routes the requester's replies into onChapterUiEvent; without it
        // the caches would never fill.
        this.requester.addListener(this);
    }

    public QuanInfo getBookQuanInfo(String bookId) {
        if(bookQuanInfoMap.containsKey(bookId))
            return bookQuanInfoMap.get(bookId);
        return null;
    }

    /**
     * Returns the cached post info for currentSerialId only when it is present and all three flags
     * are false. Otherwise it queues requests and returns null, and the caller gets the data on a
     * later call once the reply has been handled.
     */
    public QuanPostInfo getBookQuanPostInfos(int currentSerialId, NovelInfo novelInfo, boolean recoverCurrent, boolean refresh, boolean recoverAll) {
        LogUtils.t("NovelQuanDataManager", "getBookQuanPostInfos start getId:" + currentSerialId + ", novelInfo:" + novelInfo + ", refresh:" + refresh + ", recoverCurrent:" + recoverCurrent + ", recoverAll:" + recoverAll);
        String bookId = novelInfo.bookId;
        ArrayList<Integer> chapterId = new ArrayList<Integer>();
        int readSerialId = novelInfo.getReadSerialId();
        // The window is the read chapter plus one either side, clamped to 1..serialNum. Reading
        // 1 of 10 gives 1..2, and reading 10 of 10 gives 9..10. With serialNum 0 the end falls
        // below the start and no chapter is visited.
        int startSerialId = Math.max(1, readSerialId - 1);
        int endSerialId = Math.min(novelInfo.serialNum, readSerialId + 1);

        QuanPostInfo beReturn = null;

        LogUtils.t("NovelQuanDataManager", "getBookQuanPostInfos readSerialId:" + readSerialId + ",strtSerailId:" + startSerialId + ",endSerailId:" + endSerialId);

        LogUtils.t("NovelQuanDataManager", "getBookQuanPostInfos mBookQuanSupportMap:" + bookSupportMap);

        // Unknown or supported books continue; a book marked unsupported falls through to return
        // null.
        if(!bookSupportMap.containsKey(bookId) || bookSupportMap.get(bookId)) {

            if(!NovelInfo.isExcludedBookId(bookId)) {

                // 只保留当前阅读章节前后的书评缓存
                LogUtils.t("NovelQuanDataManager", "getBookQuanPostInfos step 2.1:" + bookQuanPostMap);
                // Rebuilding the map from the window drops entries for other chapters and for
                // every other book, so at most one book's window stays cached at a time.
                if(bookQuanPostMap.size() > 0) {
                    Map<String, QuanPostInfo> cacheMap = new HashMap<String, QuanPostInfo>();
                    int index = startSerialId;
                    while(index <= endSerialId) {
                        if(bookQuanPostMap.containsKey(bookId + index)) {
                            QuanPostInfo postInfo = bookQuanPostMap.get(bookId + index);
                            if(postInfo != null) {
                                cacheMap.put(bookId+index, postInfo);
                            }
                        }
                        index++;
                    }
                    bookQuanPostMap = cacheMap;
                }

                LogUtils.t("NovelQuanDataManager", "getBookQuanPostInfos mBookQuanPostMap:" + bookQuanPostMap);
                // 1. 已有缓存且无需刷新时直接返回
                if(!bookQuanPostMap.containsKey(bookId + currentSerialId) || recoverCurrent || refresh || recoverAll) {

                    LogUtils.t("NovelQuanDataManager", "getBookQuanPostInfos mBookQuanMap:" + bookQuanInfoMap + ", mBookQuanInfoReqIngMap:" + requestingMap);
                    // 2. 请求书评基本信息
                    if(!bookQuanInfoMap.containsKey(bookId) && !requestingMap.containsKey(bookId)) {
                        requestingMap.put(bookId, true);
                        requestQuanInfo(novelInfo.bookId);
                    }

                    // 3. 请求书评内容
                    LogUtils.t("NovelQuanDataManager", "getBookQuanPostInfos bookId:" + bookId + "|strtSerailId:" + startSerialId + "|endSerailId:" + endSerialId);
                    // Maps chapterId to serialId so the reply, which is keyed by chapterId, can be
                    // stored under bookId plus serial.
                    Map<Integer, Integer> chapterSerialMap = new HashMap<Integer, Integer>();
                    for(int serialId = startSerialId; serialId <= endSerialId; serialId++) {
                        // recoverAll re-requests the whole window and recoverCurrent only currentSerialId.
                        // Otherwise only chapters neither cached nor in flight are requested, so
                        // refresh alone does not re-fetch cached chapters.
                        if(recoverAll || (recoverCurrent && serialId == currentSerialId)
                                || (!bookQuanPostMap.containsKey(bookId + serialId) && !requestingMap.containsKey(bookId + serialId))) {
                            ChapterInfo chapterInfo = chapterDataSource.getChapterInfo(bookId, serialId );
                            LogUtils.t("NovelQuanDataManager", "getBookQuanPostInfos chapterInfo:" + chapterInfo);
                            // Chapters with no chapter data or a non-positive chapterId are
                            // skipped and not marked in flight, so they are tried again on the
                            // next call, for example after a type 7 chapter-data event.
                            if(chapterInfo != null && chapterInfo.chapterId > 0) {
                                LogUtils.t("NovelQuanDataManager", "getBookQuanPostInfos chapterInfo:" + chapterInfo.chapterIndex + "|name:" + chapterInfo.chapterName);
                                chapterId.add(chapterInfo.chapterId);
                                chapterSerialMap.put(chapterInfo.chapterId, serialId);
                                requestingMap.put(bookId + serialId, true);
                            }
                        }
                    }

                    LogUtils.t("NovelQuanDataManager", "getBookQuanPostInfos info:" + bookQuanPostMap
                            + ", mBookQuanInfoReqIngMap info:" + requestingMap + ", chapterId:" + chapterId);
                    if(chapterId.size() > 0) {
                        LogUtils.t("NovelQuanDataManager", "getBookQuanPostInfos bookId:" + bookId + "|chapterId:" + chapterId.toString());
                        boolean isLogin = NovelInterfaceImpl.getInstance().sContext.settings.isLogin();
                        QuanInfo bookQuanInfo = getBookQuanInfo(bookId);
                        // On the same call that first sends the info request, no info is cached
                        // yet, so the post request carries a null quanId.
                        String quanId = (bookQuanInfo != null ? bookQuanInfo.quanId : null);
                        requestBookQuanPostInfos(bookId, chapterId, chapterSerialMap, false, isLogin, quanId);
                    }
                    LogUtils.t("NovelQuanDataManager", "getBookQuanPostInfos end");
                } else {
                    // Cache hit: no network request is made.
                    beReturn = bookQuanPostMap.get(bookId + currentSerialId);
                }
            }
        }
        return beReturn;
    }

    @Override
    public void onChapterUiEvent(NovelMessage message) {
        if(message.type == 27) {
            LogUtils.t("NovelQuanDataManager","TYPE_NOVEL_QUAN_INFO");
            // The marker is cleared before success is checked, so a failed or unexpected reply
            // lets the next call request the info again.
            requestingMap.remove(message.bookId);
            if(message.data instanceof getBookQuanInfoRsp) {
                if(message.success) {
                    getBookQuanInfoRsp infoRsp = (getBookQuanInfoRsp)message.data;
                    if(infoRsp.ret == 0) {
                        LogUtils.t("NovelQuanDataManager","TYPE_NOVEL_QUAN_INFO succ:" + infoRsp.quanInfo.toString());
                        bookSupportMap.put(message.bookId, true);
                        bookQuanInfoMap.put(message.bookId, infoRsp.quanInfo);
                    } else if(infoRsp.ret == 1) {
                        LogUtils.t("NovelQuanDataManager","TYPE_NOVEL_QUAN_INFO not support!");
                        // 返回码为1表示该书不支持书评
                        bookSupportMap.put(message.bookId, false);
                    }
                }
            }
        }
        if(message.type == 28) {
            LogUtils.t("NovelQuanDataManager","TYPE_NOVEL_QUAN_POST_INFO_DATA");
            Map<Integer, Integer> chapterSerialMap = message.chapterSerialMap;
            for(Integer serialId:chapterSerialMap.values()) {
                // Every chapter in the request is un-flagged whether or not the reply succeeded or
                // contained it.
                requestingMap.remove(message.bookId + serialId);
            }
            if(message.data instanceof getBookQuanPostInfoRsp) {
                if(message.success) {
                    getBookQuanPostInfoRsp postDataRsp = ((getBookQuanPostInfoRsp)message.data);
                    Map<Integer, QuanPostInfo> postInfoMap = postDataRsp.postInfoMap;
                    for(Integer key:postInfoMap.keySet()) {
                        QuanPostInfo postInfo = postInfoMap.get(key);
                        if(postInfo != null) {
                            // Only chapterIds that were in the request map are stored; any other
                            // entry in the reply is ignored.
                            if(chapterSerialMap.containsKey(key)) {
                                Integer serialId = chapterSerialMap.get(key);
                                LogUtils.t("NovelQuanDataManager","TYPE_NOVEL_QUAN_POST_INFO_DATA succ:" + serialId + "|post name:" + postInfo.postName+"|post count:"+postInfo.postCount);
                                bookQuanPostMap.put(message.bookId + serialId, postInfo);
                            }
                        }
                    }
                }
            }
        }

        if(message.type == 7) {
            LogUtils.t("NovelQuanDataManager","TYPE_NOVEL_CHAPTER_DATA result:" + message.success);

            NovelInfo novelInfo = chapterDataSource.getNovelInfo(message.bookId,2,message.sourceType);
            if(novelInfo!=null){
                LogUtils.t("NovelQuanDataManager","TYPE_NOVEL_CHAPTER_DATA getBookQuanPostInfos readSerialId:" + novelInfo.getReadSerialId() + ", curSerialId:" + novelInfo.getCurSerialId());
                // Passing refresh true forces the request path. Cached chapters in the window are
                // not re-fetched, but chapters whose chapter data just arrived can now be
                // requested.
                getBookQuanPostInfos(novelInfo.getReadSerialId(),novelInfo,false, true, false);
            }
        }
    }

    /**
     * Excluded book ids never reach the requester.
     */
    public void requestBookQuanPostInfos(String bookId,ArrayList<Integer> chapterId,Map<Integer, Integer> reqSerialMap, boolean refresh,boolean isLogin, String quanId) {
        if(!NovelInfo.isExcludedBookId(bookId)) {
            requester.requestBookQuanPostInfos(bookId, chapterId, reqSerialMap, false, isLogin, quanId);
        }
    }

    /**
     * Empties all four maps for every book, not only bookId, including in-flight markers; a reply
     * that arrives afterwards still stores its posts.
     */
    public void clearCache(String bookId) {
        bookSupportMap.clear();
        bookQuanInfoMap.clear();
        bookQuanPostMap.clear();
        requestingMap.clear();
    }

    public void requestQuanInfo(String bookId) {
        LogUtils.t("NovelQuanDataManager","requestNovelQuanInfo bookId:" + bookId);
        if(!NovelInfo.isExcludedBookId(bookId)) {
            requester.requestQuanInfo(bookId);
        }
    }
}
