package com.tencent.mtt.external.novel.base.data;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.common.http.Apn;
import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.external.novel.base.MTT.BookInfo;
import com.tencent.mtt.external.novel.base.MTT.BookSerialContent;
import com.tencent.mtt.external.novel.base.MTT.CPBookPayInfoResp;
import com.tencent.mtt.external.novel.base.MTT.ChapPayInfo;
import com.tencent.mtt.external.novel.base.MTT.ContentInfo;
import com.tencent.mtt.external.novel.base.MTT.GetInfoDataRsp;
import com.tencent.mtt.external.novel.base.MTT.GetShelfDataRsp;
import com.tencent.mtt.external.novel.base.MTT.NovelMidasConfig;
import com.tencent.mtt.external.novel.base.MTT.OptContentRsp;
import com.tencent.mtt.external.novel.base.MTT.QuanInfo;
import com.tencent.mtt.external.novel.base.MTT.QuanPostInfo;
import com.tencent.mtt.external.novel.base.MTT.QuanPostMsgInfo;
import com.tencent.mtt.external.novel.base.MTT.SerialInfo;
import com.tencent.mtt.external.novel.base.MTT.UserBookInfo;
import com.tencent.mtt.external.novel.base.MTT.getBookQuanInfoRsp;
import com.tencent.mtt.external.novel.base.MTT.getBookQuanPostInfoRsp;
import com.tencent.mtt.external.novel.base.MTT.getWenXueBookDiscountResp;
import com.tencent.mtt.external.novel.base.MTT.userBookDiscount;
import com.tencent.mtt.external.novel.base.model.ChapterBuyInfo;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.base.model.ReadActionRecord;
import com.tencent.mtt.external.novel.base.model.ShelfAction;
import com.tencent.mtt.novelserver.NovelServer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

/**
 * The request gateway: every request to the novel server leaves here. It is handed to the
 * in-process server (com.tencent.mtt.novelserver.NovelServer) and the reply comes back, on the main
 * thread, as a NovelMessage dispatched to every listener.
 */
public class NovelQuanRequester {
    private final LinkedHashSet<NovelPayListener> listeners = new LinkedHashSet<NovelPayListener>();
    private final Handler main = new Handler(Looper.getMainLooper());

    NovelServer server() {
        return NovelServer.getInstance(ContextHolder.getAppContext());
    }

    public synchronized void addListener(NovelPayListener l) {
        if (l != null) listeners.add(l);
    }

    public synchronized void removeListener(NovelPayListener l) {
        listeners.remove(l);
    }

    /** Delivers msg to every listener on the main thread (after the current message). */
    public void dispatch(final NovelMessage msg) {
        main.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<NovelPayListener> copy;
                synchronized (NovelQuanRequester.this) {
                    copy = new ArrayList<NovelPayListener>(listeners);
                }
                for (NovelPayListener l : copy) l.onChapterUiEvent(msg);
            }
        });
    }

    static NovelMessage reply(boolean ok, int type, String bookId) {
        NovelMessage m = new NovelMessage(ok, type);
        m.bookId = bookId;
        m.fromNetwork = true;
        if (!ok) {
            m.retCode = -1;
            m.errorCode = -1;
        }
        return m;
    }

    /** Offline download actions: 105 resume, 106 new, 109 integrity retry, 111 automatic restart. */
    public static boolean isOfflineAction(int action) {
        return action == 105 || action == 106 || action == 109 || action == 111;
    }

    /** Type 3: downloads the user is told about (105, 106, 111); type 1: those the user started (105, 106). */
    public static boolean isActionOfType(Integer action, int type) {
        if (action == null) return false;
        int a = action.intValue();
        if (type == 3) return a == 105 || a == 106 || a == 111;
        if (type == 1) return a == 105 || a == 106;
        return false;
    }

    public static boolean isRequestOfType(ContentRequest request, int type) {
        return request != null && isActionOfType(Integer.valueOf(request.action), type);
    }

    /** Content replies that answer a request are reported; local events are not. */
    public static boolean isReportable(Object msg) {
        return msg instanceof NovelMessage && ((NovelMessage) msg).request != null;
    }

    static BookInfo toBookInfo(NovelServer.Book b) {
        BookInfo info = new BookInfo(b.id, b.title);
        info.sAuthor = b.author;
        info.iSerialNum = b.chapters.size();
        NovelServer.Chapter last = b.chapters.get(b.chapters.size() - 1);
        info.stLastSerial = new SerialInfo(last.serialId, last.name, b.modified);
        info.lastSerialName = last.name;
        info.lastSerialTime = b.modified;
        return info;
    }

    /** Shelf sync: pending local shelf changes go up first, then the shelf comes back (type 1, then 8). */
    public void requestShelf(int shelfCpId, Integer[] cpIds, List<ShelfAction> actions) {
        NovelServer s = server();
        if (actions != null) {
            for (ShelfAction a : actions) {
                if (a.action == 2) s.removeFromShelf(a.bookId);
                else if (a.action == 1) s.addToShelf(a.bookId, a.shelfCpId);
            }
        }
        GetShelfDataRsp rsp = new GetShelfDataRsp();
        for (NovelServer.Book b : s.getShelf(cpIds)) {
            UserBookInfo u = new UserBookInfo(toBookInfo(b));
            u.iBookType = 0;
            u.iShelfCpId = s.getShelfCpId(b.id);
            rsp.vUserBooks.add(u);
        }
        NovelMessage m = reply(true, 1, null);
        m.data = rsp;
        m.cpIds = cpIds;
        m.shelfCpId = shelfCpId;
        dispatch(m);
        NovelMessage done = reply(true, 8, null);
        done.shelfCpId = shelfCpId;
        dispatch(done);
    }

    /** The server keeps no order; the sort is accepted and the reply says whether to fetch again. */
    public void syncShelfSort(boolean refetch, int shelfCpId) {
        NovelMessage m = reply(true, 15, null);
        m.shelfCpId = shelfCpId;
        m.data = Message.obtain(null, 15, refetch ? 1 : 0, 0);
        dispatch(m);
    }

    /** Book info (type 11, GetInfoDataRsp) and then its pay type (type 12 with the action). */
    public void requestBookInfo(String bookId, int shelfCpId, int action) {
        requestBookPayType(bookId, shelfCpId, action); // known before the book info arrives (the pay flow checks it then)
        NovelServer.Book b = server().getBook(bookId);
        NovelMessage m = reply(b != null, 11, bookId);
        m.shelfCpId = m.sourceType = shelfCpId;
        if (b != null) {
            GetInfoDataRsp rsp = new GetInfoDataRsp();
            rsp.mapBooks.put(bookId, new UserBookInfo(toBookInfo(b)));
            m.data = rsp;
            m.serialNum = b.chapters.size();
        }
        dispatch(m);
    }

    /** Pay type of a book: 0 free, 1 by chapter (type 12; data is the pay type). */
    public void requestBookPayType(String bookId, int shelfCpId, int action) {
        NovelServer.Book b = server().getBook(bookId);
        NovelMessage m = reply(b != null, 12, bookId);
        m.requestAction = action;
        m.shelfCpId = shelfCpId;
        if (b != null) {
            m.serialNum = b.chapters.size();
            m.data = Integer.valueOf(b.isFree() ? 0 : 1);
        }
        dispatch(m);
    }

    /** The chapter list of a book, or null when the server does not know it or there is no network. */
    public ArrayList<ChapterInfo> fetchChapters(String bookId) {
        NovelServer.Book b = server().getBook(bookId);
        if (b == null || !Apn.isNetworkConnected()) return null;
        ArrayList<ChapterInfo> list = new ArrayList<ChapterInfo>();
        for (NovelServer.Chapter c : b.chapters) {
            ChapterInfo ci = new ChapterInfo();
            ci.bookId = bookId;
            ci.bookTitle = b.title;
            ci.serialId = c.serialId;
            ci.chapterId = c.chapterId;
            ci.chapterUuid = c.chapterId;
            ci.chapterIndex = c.serialId - 1;
            ci.chapterName = c.name;
            ci.price = c.price;
            ci.payed = ci.purchased = c.paid && server().isPaid(bookId, c.serialId);
            list.add(ci);
        }
        return list;
    }

    /**
     * Chapter text for the given serials. Free chapters come back; paid ones are refused with iRet
     * 1013 ("must be bought": billing never has them paid) and come back as heading and price only.
     * Without a network, or for a book the server does not know, the request fails (iRet -1).
     */
    public OptContentRsp fetchContents(String bookId, Collection<Integer> serialIds) {
        NovelServer s = server();
        OptContentRsp rsp = new OptContentRsp();
        rsp.sBookId = bookId;
        if (s.getBook(bookId) == null || !Apn.isNetworkConnected()) {
            rsp.iRet = -1;
            return rsp;
        }
        for (Integer sid : serialIds) {
            NovelServer.Chapter c = s.getChapter(bookId, sid);
            if (c == null) continue;
            BookSerialContent bc = new BookSerialContent();
            bc.stSerialInfo = new SerialInfo(c.serialId, c.name, 0);
            if (c.paid && !s.isPaid(bookId, sid)) {
                rsp.iRet = bc.iRet = 1013;
                bc.iPrice = c.price;
                rsp.vecContent.add(bc);
                continue;
            }
            bc.stContent = new ContentInfo();
            bc.stContent.sContentId = bookId + "_" + c.serialId;
            bc.stContent.sContent = c.text;
            rsp.vecContent.add(bc);
        }
        return rsp;
    }

    /** The chapters of a book the user bought (type 19, and for the purchase download 302/303 first type 18). */
    public void requestPayedChapters(String bookId, int serialNum, int action, int shelfCpId) {
        NovelServer s = server();
        NovelServer.Book b = s.getBook(bookId);
        ArrayList<ChapPayInfo> list = null;
        if (b != null) {
            list = new ArrayList<ChapPayInfo>();
            for (NovelServer.Chapter c : b.chapters) {
                if (c.paid && s.isPaid(bookId, c.serialId)) list.add(new ChapPayInfo(c.serialId, true));
            }
        }
        if (action == 302 || action == 303) {
            NovelMessage m18 = reply(list != null, 18, bookId);
            m18.fetchAction = action;
            m18.shelfCpId = shelfCpId;
            m18.data = list;
            dispatch(m18);
        }
        NovelMessage m = reply(list != null, 19, bookId);
        m.fetchAction = action;
        m.shelfCpId = shelfCpId;
        m.serialNum = serialNum;
        m.data = list;
        dispatch(m);
    }

    public void requestUserDiscount(String bookId, int shelfCpId) {
        userBookDiscount d = new userBookDiscount();
        d.discount = server().getDiscount(bookId);
        getWenXueBookDiscountResp rsp = new getWenXueBookDiscountResp();
        rsp.discountMap.put(bookId, d);
        NovelMessage m = reply(true, 17, bookId);
        m.shelfCpId = shelfCpId;
        m.data = rsp;
        dispatch(m);
    }

    /** The payment SDK config the server gives (type 26); the reply carries an error where it has none. */
    public void requestMidasConfig(int seq, String extra, int shelfCpId) {
        java.util.Properties p = server().getMidasConfig();
        NovelMessage m = reply(true, 26, null);
        m.callbackId = seq;
        m.retCode = p == null ? 1 : 0;
        if (p != null) {
            NovelMidasConfig c = new NovelMidasConfig();
            c.offerId = p.getProperty("offerId", c.offerId);
            c.extra = p.getProperty("extra", c.extra);
            c.pf = p.getProperty("pf", c.pf);
            c.pfKey = p.getProperty("pfKey", c.pfKey);
            c.zoneId = p.getProperty("zoneId", c.zoneId);
            c.acctType = p.getProperty("acctType", c.acctType);
            c.enable = Boolean.parseBoolean(p.getProperty("enable", "true"));
            c.canChange = Boolean.parseBoolean(p.getProperty("canChange", "true"));
            c.saveValue = p.getProperty("saveValue", c.saveValue);
            c.unit = p.getProperty("unit", c.unit);
            c.sessionType = p.getProperty("sessionType", c.sessionType);
            m.data = c;
        }
        m.midasExtra = extra;
        m.shelfCpId = shelfCpId;
        dispatch(m);
    }

    /** A purchase: the server's code, message and balance come back as event 16. */
    public void requestBuy(String bookId, List<Integer> serialIds, int price, int payType) {
        CPBookPayInfoResp rsp = new CPBookPayInfoResp();
        rsp.bookId = bookId;
        rsp.price = price;
        rsp.payType = payType;
        rsp.retCode = server().buy(bookId, serialIds);
        rsp.message = server().buyMessage(rsp.retCode);
        rsp.balance = server().getBalance();
        NovelMessage m = reply(true, 16, bookId);
        m.retCode = rsp.retCode;
        m.data = rsp;
        dispatch(m);
    }

    /** Community circle of a book (type 27: ret 0 with the circle, ret 1 where the book has none), then the reader's refresh (43). */
    public void requestQuanInfo(String bookId) {
        String url = server().getQuanUrl(bookId);
        getBookQuanInfoRsp rsp = new getBookQuanInfoRsp();
        rsp.ret = url == null ? 1 : 0;
        rsp.quanInfo = url == null ? null : new QuanInfo(bookId, url);
        NovelMessage m = reply(true, 27, bookId);
        m.data = rsp;
        dispatch(m);
        dispatch(reply(true, 43, bookId));
    }

    /** Chapter threads keyed by chapter id (type 28, then 29 for the reader): the chapters that have posts. */
    public void requestBookQuanPostInfos(String bookId, ArrayList<Integer> chapterIds, Map<Integer, Integer> serialMap,
                                         boolean refresh, boolean isLogin, String quanId) {
        getBookQuanPostInfoRsp rsp = new getBookQuanPostInfoRsp();
        String url = server().getQuanUrl(bookId);
        for (Integer id : chapterIds) {
            List<String[]> posts = server().getPosts(bookId, id);
            NovelServer.Chapter c = server().getChapter(bookId, id);
            if (posts.isEmpty() || url == null || c == null) continue;
            QuanPostInfo info = new QuanPostInfo();
            info.postName = info.sPostName = c.name;
            info.postCount = info.iPostCount = posts.size();
            info.sPostUrl = url + "#" + id;
            for (String[] p : posts) {
                QuanPostMsgInfo msg = new QuanPostMsgInfo();
                msg.sUserName = p[0];
                msg.sPostText = p[1];
                info.vPostMsgs.add(msg);
            }
            rsp.postInfoMap.put(id, info);
        }
        NovelMessage m = reply(true, 28, bookId);
        m.data = rsp;
        m.chapterSerialMap = serialMap;
        dispatch(m);
        NovelMessage ui = reply(true, 29, bookId);
        ui.data = rsp;
        dispatch(ui);
    }

    /** Chapter-buy offers of a book (the reader's more list); none without a network. */
    public ArrayList<ChapterBuyInfo> fetchChapterBuys(String bookId) {
        ArrayList<ChapterBuyInfo> list = new ArrayList<ChapterBuyInfo>();
        for (String[] r : Apn.isNetworkConnected() ? server().getOffers(bookId) : new ArrayList<String[]>()) {
            ChapterBuyInfo buy = new ChapterBuyInfo();
            buy.title = r[0];
            buy.target = r[1];
            buy.extra = r[2];
            list.add(buy);
        }
        return list;
    }

    /** The chapters of the book's whole-book offline package, 0 where the server has none. */
    public int fetchOfflinePackage(String bookId) {
        return server().getOfflinePackage(bookId);
    }

    /** A book's EPUB file from the server; null without a network or when the server has none. */
    public byte[] fetchEpub(String bookId) {
        return Apn.isNetworkConnected() ? server().getEpub(bookId) : null;
    }

    /** Reading statistics go up; the server accepts them and sends no reply. */
    public void uploadReadActions(ArrayList<ReadActionRecord> records) {
        server().uploadReadActions(records);
    }
}
