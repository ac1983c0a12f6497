package com.tencent.mtt.external.novel.base.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.ui.MttToaster;
import com.tencent.mtt.base.window.WindowHost;
import com.tencent.mtt.external.novel.base.MTT.BookInfo;
import com.tencent.mtt.external.novel.base.MTT.BookSerialContent;
import com.tencent.mtt.external.novel.base.MTT.ChapPayInfo;
import com.tencent.mtt.external.novel.base.MTT.GetInfoDataRsp;
import com.tencent.mtt.external.novel.base.MTT.GetShelfDataRsp;
import com.tencent.mtt.external.novel.base.MTT.OptContentRsp;
import com.tencent.mtt.external.novel.base.MTT.UserBookInfo;
import com.tencent.mtt.external.novel.base.MTT.getWenXueBookDiscountResp;
import com.tencent.mtt.external.novel.base.MTT.userBookDiscount;
import com.tencent.mtt.external.novel.base.core.NovelContextBase;
import com.tencent.mtt.external.novel.base.core.NovelPayContext;
import com.tencent.mtt.external.novel.base.data.offline.OfflineDownloader;
import com.tencent.mtt.external.novel.base.model.BookManager;
import com.tencent.mtt.external.novel.base.model.BookPayInfo;
import com.tencent.mtt.external.novel.base.model.ChapterContent;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.base.model.NovelContentInfo;
import com.tencent.mtt.external.novel.base.model.ShelfAction;
import com.tencent.mtt.external.novel.base.ui.ProgressDialog;
import com.tencent.mtt.external.novel.base.ui.PromptDialog;
import com.tencent.mtt.external.novel.engine.NovelCacheEngine;
import com.tencent.mtt.external.novel.engine.NovelOfflineManager;
import com.tencent.mtt.external.novel.inhost.base.NovelBookInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * The plug-in's data source (NovelDataManager's base): the shelf, chapter lists, chapter text
 * (offline cache first, then the server through NovelQuanRequester), offline downloads and the
 * pay-state sessions. Server replies arrive as NovelMessages in onDataResponse, which runs before
 * any UI listener sees the same message.
 */
public abstract class ChapterDataSource implements Handler.Callback, NovelPayListener, OfflineDownloader,
        com.tencent.mtt.base.account.AccountManager.LoginListener {

    /** Gets every NovelMessage (server replies and local events). */
    public interface DataListener extends NovelPayListener {
    }

    /** The discount and paid chapters of a book (onBookInfo), and a stored pay record at once. */
    public interface BookInfoCallback {
        void onBookInfo(String bookId, int discount, BookPayInfo payInfo);

        void onCachedPayInfo(String bookId, BookPayInfo payInfo);
    }

    /** The pay selector's name for BookInfoCallback. */
    public interface BookPayInfoListener extends BookInfoCallback {
    }

    /** One pending pay-state request per book: bit 1 discount in, bit 2 pay info in, -1 failed. */
    public static class BookSession {
        public final String bookId;
        public int state;
        public BookPayInfo payInfo;
        public Integer discount;
        public BookPayInfo cachedPayInfo;
        public final HashSet<BookInfoCallback> callbacks = new HashSet<BookInfoCallback>();

        public BookSession(String bookId) {
            this.bookId = bookId;
        }

        public String getStatInfo() {
            return "state=" + state + ",pay=" + (payInfo == null ? "null" : payInfo.payedChapters) + ",cached="
                    + (cachedPayInfo != null) + ",n=" + callbacks.size();
        }
    }

    protected final NovelContextBase novelContext;
    public final ReadActionStore dbHelper;
    public final NovelQuanRequester messageSender;
    public final Handler workHandler;
    public final Handler postHandler;

    protected final HashMap bookSessions = new HashMap();
    protected final HashMap payedSerialIds = new HashMap();
    protected final HashMap offlineTasks = new HashMap();
    protected final HashMap abandonedBooks = new HashMap();
    protected final HashMap loadingBooks = new HashMap();
    /** bookId -> Boolean: the paid-chapter list of the book has arrived. */
    public final Map payedBooks = new HashMap();
    private final HashMap<String, Integer> discounts = new HashMap<String, Integer>();

    protected NovelInfo pendingInfo;
    protected ProgressDialog purchaseDialog;
    protected PromptDialog downloadDialog;
    protected WindowHost dialogHost;
    protected boolean shelfRequesting;
    protected boolean userSortModified;
    protected boolean cacheRestartChecking;
    /** The shelf changed since the host last read it. */
    public boolean shouldReload;
    public int launchState;

    private ArrayList<NovelInfo> shelf;
    /** Books opened but not on the shelf (mode-2 lookups find them too). */
    private final HashMap<String, NovelInfo> knownBooks = new HashMap<String, NovelInfo>();
    private final HashMap<String, ArrayList<ChapterInfo>> chapterLists = new HashMap<String, ArrayList<ChapterInfo>>();
    private final Host host = new Host();

    public ChapterDataSource(NovelContextBase context) {
        novelContext = context;
        dbHelper = context.dbHelper;
        messageSender = new NovelQuanRequester();
        workHandler = new Handler(Looper.getMainLooper(), this);
        postHandler = new Handler(Looper.getMainLooper());
        messageSender.addListener(this);
        com.tencent.mtt.base.account.AccountManager.getInstance().addLoginListener(this);
        // the network back: offline downloads it broke off go on (111, NovelDataManager.onConnectivityHave)
        ContextHolder.getAppContext().registerReceiver(new android.content.BroadcastReceiver() {
            @Override
            public void onReceive(Context c, android.content.Intent i) {
                if (com.tencent.common.http.Apn.isNetworkConnected()) workHandler.sendEmptyMessage(111);
            }
        }, new android.content.IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public abstract boolean startBookCache(NovelInfo info);

    /** The signed-out user's shelf (default_user.db, tb_bookinfo; NovelDataManager reads and clears it). */
    protected abstract ArrayList<NovelInfo> copyDefaultDataToCurrentUser(String novelUserId);

    protected abstract void deleteDefaultUserNovelList(Collection<NovelInfo> list);

    /** On sign-in the books shelved while signed out move to the user's shelf. */
    @Override
    public void onLoginSuccess() {
        ArrayList<NovelInfo> books = copyDefaultDataToCurrentUser(com.tencent.mtt.base.account.AccountManager.getInstance().getCurrentUserId());
        for (NovelInfo book : books) {
            addToShelf(book, 311);
        }
        if (!books.isEmpty()) deleteDefaultUserNovelList(books);
    }

    @Override
    public void onLoginFailed(int errorCode, String errorMsg) {
        // still signed out: the default user's shelf stays where it is
    }

    /** Caches the chapters after the one being read (NovelDataManager). */
    public abstract void doBookPrefetch(int serialId, NovelInfo info);

    public Host host() {
        return host;
    }

    // ---------------------------------------------------------------- listeners

    public void addListener(NovelPayListener l) {
        messageSender.addListener(l);
    }

    public void removeListener(NovelPayListener l) {
        if (l != this) messageSender.removeListener(l);
    }

    @Override
    public void onChapterUiEvent(NovelMessage msg) {
        onDataResponse(msg);
    }

    /** The data source's own handling of a reply; subclasses add theirs after calling this. */
    public void onDataResponse(NovelMessage msg) {
        if (msg.type == 11 && msg.success && msg.data instanceof GetInfoDataRsp) {
            UserBookInfo u = ((GetInfoDataRsp) msg.data).mapBooks.get(msg.bookId);
            NovelInfo info = getNovelInfo(msg.bookId, 2, msg.shelfCpId);
            if (u != null && u.stBook != null && info != null) {
                applyBookInfo(info, u.stBook);
                if (isOnShelf(info.bookId)) saveBook(info);
            }
        } else if (msg.type == 17 && msg.success && msg.data instanceof getWenXueBookDiscountResp) {
            userBookDiscount d = ((getWenXueBookDiscountResp) msg.data).discountMap.get(msg.bookId);
            if (d != null) discounts.put(msg.bookId, d.discount);
        } else if (msg.type == 19) {
            payedBooks.put(msg.bookId, Boolean.valueOf(msg.success));
        } else if (msg.type == 12 && msg.success && msg.data instanceof Integer) {
            NovelInfo info = getNovelInfo(msg.bookId, 2, msg.shelfCpId);
            if (info != null) info.payType = (Integer) msg.data;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 116) {
            // The shelf request with the local shelf changes not yet sent.
            Object[] p = (Object[]) msg.obj;
            shelfRequesting = true;
            messageSender.requestShelf((Integer) p[0], (Integer[]) p[1], (ArrayList<ShelfAction>) p[2]);
            return true;
        }
        return false;
    }

    public void destroy(String cpId) {
        bookSessions.clear();
        workHandler.removeCallbacksAndMessages(null);
        postHandler.removeCallbacksAndMessages(null);
    }

    // ---------------------------------------------------------------- shelf

    private synchronized ArrayList<NovelInfo> shelf() {
        if (shelf == null) {
            shelf = new ArrayList<NovelInfo>();
            ArrayList<NovelInfo> stored = null;
            try {
                stored = dbHelper.loadNovels();
            } catch (RuntimeException e) {
                // no stored shelf
            }
            if (stored != null) shelf.addAll(stored);
        }
        return shelf;
    }

    private boolean isOnShelf(String bookId) {
        return getNovelInfo(bookId, 0, 0) != null;
    }

    private void saveBook(NovelInfo info) {
        try {
            dbHelper.saveNovel(info);
        } catch (RuntimeException e) {
            // the database is not available; the shelf stays in memory
        }
    }

    /** A shelf book (mode 0), or also a book opened from elsewhere (mode 2); null if unknown. */
    public synchronized NovelInfo getNovelInfo(String bookId, int mode, int shelfCpId) {
        if (bookId == null) return null;
        for (NovelInfo info : shelf()) {
            if (bookId.equals(info.bookId)) return info;
        }
        return mode == 2 ? knownBooks.get(bookId) : null;
    }

    public synchronized ArrayList<NovelInfo> getBookList() {
        return new ArrayList<NovelInfo>(shelf());
    }

    /** The JS bridge's forms: shelf books as NovelBookInfo, most recently read first for getRecentOpenBooks. */
    public ArrayList<NovelBookInfo> getShelfBooks(int shelfCpId) {
        ArrayList<NovelInfo> books = getBookList();
        for (NovelInfo info : books) info.readChapterId = info.readSerialId; // where the book was left
        return new ArrayList<NovelBookInfo>(books);
    }

    public ArrayList<NovelBookInfo> getRecentOpenBooks(int shelfCpId) {
        ArrayList<NovelBookInfo> list = getShelfBooks(shelfCpId);
        for (Iterator<NovelBookInfo> it = list.iterator(); it.hasNext(); ) {
            if (it.next().readTime == 0) it.remove(); // never opened
        }
        java.util.Collections.sort(list, new java.util.Comparator<NovelBookInfo>() {
            @Override
            public int compare(NovelBookInfo x, NovelBookInfo y) {
                return Long.compare(y.readTime, x.readTime);
            }
        });
        return list;
    }

    public void addToShelf(NovelBookInfo book, int src) {
        addToShelf(toInfo(book), src);
    }

    /** Offline download for the JS bridge, through the purchase-aware flow (startPurchaseBookCache). */
    public void startOfflineTask(NovelBookInfo book, Object container, int action, List<Integer> sids) {
        startPurchaseBookCache(toInfo(book), container instanceof WindowHost ? (WindowHost) container : null, action, sids);
    }

    public abstract void startPurchaseBookCache(NovelInfo info, WindowHost host, int action, List<Integer> sids);

    static NovelInfo toInfo(NovelBookInfo book) {
        if (book instanceof NovelInfo) return (NovelInfo) book;
        NovelInfo info = new NovelInfo(book.bookId, book.importSrcCpId);
        info.bookTitle = info.bookName = book.bookTitle;
        info.author = book.author;
        info.serialNum = book.serialNum;
        info.serialId = book.serialId;
        info.serialName = book.serialName;
        info.copyrightCpId = info.copyRightCpId = book.copyrightCpId;
        info.userCpId = book.userCpId;
        return info;
    }

    /** Puts a book on the shelf (src is where it came from, e.g. 311 "added while reading"). */
    public void addToShelf(NovelInfo info, int src) {
        if (info == null || TextUtils.isEmpty(info.bookId)) return;
        synchronized (this) {
            if (getNovelInfo(info.bookId, 0, info.shelfCpId) != null) return;
            knownBooks.remove(info.bookId);
            shelf().add(0, info);
            shouldReload = true;
        }
        saveBook(info);
        // The server learns of it with the next shelf sync (pending shelf actions).
        if (!NovelInfo.isLocalBook(info.bookId)) dbHelper.addShelfAction(info.bookId, 1, info.shelfCpId);
    }

    /** Drops the books from the shelf, their offline cache and the server shelf. */
    public void removeBooks(Collection<NovelInfo> books, int shelfCpId) {
        for (NovelInfo book : books) {
            synchronized (this) {
                for (Iterator<NovelInfo> it = shelf().iterator(); it.hasNext(); ) {
                    if (it.next().bookId.equals(book.bookId)) it.remove();
                }
                shouldReload = true;
            }
            try {
                dbHelper.deleteNovels(java.util.Collections.singletonList(book));
            } catch (RuntimeException e) {
                // nothing stored
            }
            NovelOfflineManager.getInstance().removeCacheInfo(book.bookId);
            NovelCacheEngine.getInstance().deleteBook(book.bookId);
            chapterLists.remove(book.bookId);
            if (!NovelInfo.isLocalBook(book.bookId)) dbHelper.addShelfAction(book.bookId, 2, shelfCpId);
        }
    }

    /** Saves changed fields of a book (the shelf copy takes them over). */
    public void updateBookInfo(NovelInfo info) {
        NovelInfo shelfInfo = getNovelInfo(info.bookId, 0, info.shelfCpId);
        if (shelfInfo != null && shelfInfo != info) shelfInfo.copyFrom(info);
        if (shelfInfo != null) saveBook(shelfInfo);
    }

    /** Keeps the read position of the book in its shelf copy. */
    public void syncReadProgress(NovelInfo info, int serialId, int words) {
        NovelInfo shelfInfo = getNovelInfo(info.bookId, 0, info.shelfCpId);
        if (shelfInfo == null) return;
        if (shelfInfo != info) {
            shelfInfo.curSerialId = info.curSerialId;
            shelfInfo.readSerialId = info.readSerialId;
            shelfInfo.readWords = info.readWords;
            shelfInfo.readChapterName = info.readChapterName;
        }
        if (serialId > 0) shelfInfo.readSerialId = serialId;
        if (shelfInfo.getReadSerialId() >= shelfInfo.serialNum) shelfInfo.updateFlag = 0; // the new chapters are reached
        shelfInfo.readTime = System.currentTimeMillis();
        saveBook(shelfInfo);
    }

    public void updateReadSerial(int serialId, NovelInfo info) {
        info.readSerialId = serialId;
        ChapterInfo c = getChapterInfo(info.bookId, serialId);
        if (c != null && c.chapterName != null) info.readChapterName = c.chapterName; // the shelf's "read to"
        syncReadProgress(info, serialId, info.readWords);
    }

    /** The server's shelves cpIds replace their local books; local file books stay. */
    public void updateShelfData(GetShelfDataRsp rsp, Integer[] cpIds, int shelfCpId) {
        if (rsp == null || rsp.iResult != 0) return;
        HashSet<String> onServer = new HashSet<String>();
        for (UserBookInfo u : rsp.vUserBooks) {
            if (u == null || u.stBook == null) continue;
            String id = u.stBook.sBookId;
            onServer.add(id);
            NovelInfo info = getNovelInfo(id, 0, shelfCpId);
            boolean isNew = info == null;
            if (isNew) {
                info = knownBooks.remove(id);
                if (info == null) {
                    info = new NovelInfo(id, u.iShelfCpId);
                }
                info.shelfCpId = u.iShelfCpId;
                if (u.iReadSerialId > 0) info.readSerialId = info.curSerialId = u.iReadSerialId;
                info.readWords = u.iReadWords;
            }
            int before = info.serialNum;
            applyBookInfo(info, u.stBook);
            if (!isNew && info.serialNum > before && before > 0) info.updateFlag = info.serialNum - before;
            if (isNew) {
                synchronized (this) {
                    shelf().add(info);
                }
            }
            saveBook(info);
        }
        synchronized (this) {
            for (Iterator<NovelInfo> it = shelf().iterator(); it.hasNext(); ) {
                NovelInfo info = it.next();
                if (!NovelInfo.isLocalBook(info.bookId) && !onServer.contains(info.bookId)
                        && java.util.Arrays.asList(cpIds).contains(info.shelfCpId)) { // only the shelves asked for
                    it.remove();
                    try {
                        dbHelper.deleteNovels(java.util.Collections.singletonList(info));
                    } catch (RuntimeException e) {
                        // nothing stored
                    }
                }
            }
            shouldReload = true;
        }
    }

    static void applyBookInfo(NovelInfo info, BookInfo b) {
        if (!TextUtils.isEmpty(b.sBookName)) info.bookName = info.bookTitle = b.sBookName;
        if (!TextUtils.isEmpty(b.sAuthor)) info.author = b.sAuthor;
        if (b.iSerialNum > 0) info.serialNum = info.chapterCount = b.iSerialNum;
        info.serialStatus = b.serialStatus;
        if (b.stLastSerial != null) {
            info.latestChapterId = info.lastSerialUuid = b.stLastSerial.uuid;
            info.latestChapterName = info.lastSerialName = info.latestChapter = b.stLastSerial.name;
            info.latestChapterSerial = b.stLastSerial.iSerialId;
            info.lastSerialTime = b.stLastSerial.time;
        }
    }

    public void syncShelfSort(boolean refetch, int shelfCpId) {
        messageSender.syncShelfSort(refetch, shelfCpId);
    }

    public BookManager getBookManager() {
        return novelContext.getBookManager();
    }

    public void setLaunchState(int state) {
        launchState = state;
    }

    /** True when the book is on the shelf and has been read. */
    public boolean isBookReaded(String url, int bookId) {
        NovelInfo info = getNovelInfo(String.valueOf(bookId), 0, 0);
        return info != null && (info.readTime > 0 || info.readWords > 0 || info.getReadSerialId() > 1);
    }

    // ---------------------------------------------------------------- book info and pay state

    public void requestBookInfo(NovelInfo info, int action) {
        remember(info);
        messageSender.requestBookInfo(info.bookId, info.shelfCpId, action);
    }

    /** Loads a book: its info (type 11) and its chapter list (type 6), which the chapter list page waits for. */
    public void loadBookInfo(NovelInfo info, int action) {
        requestBookInfo(info, action);
        loadChapters(info, action);
    }

    public void requestPayInfo(NovelInfo info, int action) {
        remember(info);
        messageSender.requestBookPayType(info.bookId, info.shelfCpId, action);
    }

    public void requestPayedChapters(String bookId, int serialNum, int action, int shelfCpId, boolean force) {
        messageSender.requestPayedChapters(bookId, serialNum, action, shelfCpId);
    }

    public void requestPayedInfo(String bookId, int shelfCpId, int action) {
        NovelInfo info = getNovelInfo(bookId, 2, shelfCpId);
        requestPayedChapters(bookId, info != null ? info.serialNum : 0, action, shelfCpId, true);
    }

    /** The user's discount for the book, then the book info again (type 11, which the pay flow waits for). */
    public void queryDiscount(String bookId, int shelfCpId, int action) {
        messageSender.requestUserDiscount(bookId, shelfCpId);
        messageSender.requestBookInfo(bookId, shelfCpId, action);
    }

    /** Discount in percent of the full price (the last one the server sent). */
    public int getPriceRate(String bookId) {
        Integer d = discounts.get(bookId);
        return d != null ? d : novelContext.discountBase;
    }

    /** A purchase of chapters (serial ids joined by ","); the reply is event 16. */
    public void requestBuyInfo(String bookId, String serialIds, String chapterIds, int price, Map<Integer, Integer> originalPrice,
                               Map<Integer, Integer> scale, int payType, int userCpId) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        if (serialIds != null) {
            for (String s : serialIds.split(",")) {
                try {
                    ids.add(Integer.valueOf(s.trim()));
                } catch (NumberFormatException e) {
                    // not a serial id
                }
            }
        }
        messageSender.requestBuy(bookId, ids, price, payType);
    }

    /**
     * The chapters of info still to download: uncached free chapters and paid ones that are bought
     * (listed as paid in chapPayInfos, or the whole book when a pay record exists). Sends msg with
     * obj {Boolean found, info, Stack (lowest on top)}.
     */
    public void checkDownloadChapters(NovelInfo info, ArrayList chapPayInfos, Handler target, Message msg) {
        HashSet<Integer> paid = new HashSet<Integer>();
        if (chapPayInfos != null) {
            for (Object o : chapPayInfos) {
                if (o instanceof ChapPayInfo && ((ChapPayInfo) o).isPayed) paid.add(((ChapPayInfo) o).serialId);
            }
        }
        boolean bookPaid = host().payInfos().getPayInfo(info.bookId) != null;
        Stack<Integer> stack = new Stack<Integer>();
        NovelCacheEngine engine = NovelCacheEngine.getInstance();
        for (int sid = info.serialNum; sid >= 1; sid--) {
            ChapterInfo ci = getChapterInfo(info.bookId, sid);
            boolean payable = ci != null && ci.price > 0;
            if ((!payable || bookPaid || paid.contains(sid)) && !engine.hasChapterFile(info.bookId, sid)) stack.push(sid);
        }
        msg.obj = new Object[]{Boolean.valueOf(!stack.isEmpty()), info, stack};
        target.sendMessage(msg);
    }

    private void remember(NovelInfo info) {
        if (info != null && info.bookId != null && getNovelInfo(info.bookId, 0, 0) == null) knownBooks.put(info.bookId, info);
    }

    // ---------------------------------------------------------------- chapters

    /** A book's chapters (a local book's from its catalog); never null. */
    public synchronized ArrayList<ChapterInfo> getChapters(String bookId) {
        if (NovelInfo.isLocalBook(bookId)) return com.tencent.mtt.external.novel.engine.NovelCatalogManager.getInstance().getCatalog(bookId);
        ArrayList<ChapterInfo> list = chapterLists.get(bookId);
        if (list == null && bookId != null) {
            list = NovelCacheEngine.getInstance().loadChapterList(bookId);
            if (list != null) chapterLists.put(bookId, list);
        }
        return list == null ? new ArrayList<ChapterInfo>() : list;
    }

    public int getBookChapterCount(String bookId) {
        int n = getChapters(bookId).size();
        NovelInfo info = getNovelInfo(bookId, 2, 0);
        return n > 0 || info == null ? n : info.serialNum;
    }

    public ChapterInfo getChapterInfo(String bookId, int serialId) {
        ArrayList<ChapterInfo> list = getChapters(bookId);
        if (serialId >= 1 && serialId <= list.size() && list.get(serialId - 1).serialId == serialId) return list.get(serialId - 1);
        for (ChapterInfo c : list) {
            if (c.serialId == serialId) return c;
        }
        return null;
    }

    /** The chapter with its cached text (content null when not cached); null for an unknown chapter. */
    public ChapterInfo getChapterInfo(int serialId, NovelBookInfo book, boolean mayRequest, int offset, String url, int reqType,
                                      int realSerialId, boolean payByUser, boolean preload, boolean showTip, Object extra) {
        ChapterInfo ci = getChapterInfo(book.bookId, serialId);
        String text = NovelCacheEngine.getInstance().readChapter(book.bookId, serialId);
        if (ci == null && text == null) return null;
        ChapterInfo copy = new ChapterInfo();
        copy.bookId = book.bookId;
        copy.serialId = serialId;
        if (ci != null) {
            copy.chapterId = ci.chapterId;
            copy.chapterName = ci.chapterName;
            copy.price = ci.price;
        }
        copy.bookTitle = book.bookTitle;
        copy.content = text;
        return copy;
    }

    public ChapterInfo findChapterInfo(String bookId, int chapterId) {
        for (ChapterInfo c : getChapters(bookId)) {
            if (c.chapterId == chapterId) return c;
        }
        return null;
    }

    /** Replaces (clearOld) or extends a server book's chapter list and stores it. */
    public void updateChapterList(boolean clearOld, String bookId, ArrayList newChapters) {
        if (bookId == null || newChapters == null) return;
        // a local book's chapters are its catalog, which its maker stores (the TXT parser, the PDF page)
        if (NovelInfo.isLocalBook(bookId)) return;
        ArrayList<ChapterInfo> list;
        synchronized (this) {
            list = clearOld ? new ArrayList<ChapterInfo>() : new ArrayList<ChapterInfo>(getChapters(bookId));
            for (Object o : newChapters) {
                ChapterInfo c = (ChapterInfo) o;
                if (!clearOld) {
                    for (Iterator<ChapterInfo> it = list.iterator(); it.hasNext(); ) {
                        if (it.next().serialId == c.serialId) it.remove();
                    }
                }
                list.add(c);
            }
            chapterLists.put(bookId, list);
        }
        refreshChapters(bookId, false);
        applyPayFields(getNovelInfo(bookId, 2, 0), list);
        NovelCacheEngine.getInstance().saveChapterList(bookId, list);
    }

    /**
     * Pay fields of a server book from its chapter prices: paid chapters make it a CP book sold by
     * chapter (pay type 1) whose free chapters are those before the first paid one (freeSerialNum, which
     * the content page reads as its buy baseline).
     */
    static void applyPayFields(NovelInfo info, ArrayList<ChapterInfo> list) {
        if (info == null || NovelInfo.isLocalBook(info.bookId) || list.isEmpty()) return;
        for (ChapterInfo c : list) {
            if (c.price > 0) {
                info.payType = 1;
                info.chapterPrice = Long.valueOf(c.price);
                info.buyBaseline = info.freeSerialNum = Long.valueOf(c.serialId - 1);
                if (info.getCopyright() == 0) info.copyRightCpId = info.copyright = 1;
                return;
            }
        }
        info.payType = 0;
        info.chapterPrice = null;
        info.buyBaseline = info.freeSerialNum = Long.valueOf(list.size());
    }

    /** Marks each chapter of the book as cached or not from the offline cache files. */
    public void refreshChapters(String bookId, boolean force) {
        NovelCacheEngine engine = NovelCacheEngine.getInstance();
        for (ChapterInfo c : getChapters(bookId)) {
            c.downloaded = engine.hasChapterFile(bookId, c.serialId);
            c.cacheState = c.downloaded ? 1 : 0;
        }
    }

    /**
     * Fetches the chapter list from the server (or the stored one when the server does not know
     * the book) and reports it as type 48 (list), 7 (latest chapter) and 6 (list for the UI).
     */
    public void loadChapters(final NovelInfo info, int from) {
        remember(info);
        loadingBooks.put(info.bookId, true);
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChapterInfo> fetched = NovelInfo.isLocalBook(info.bookId) ? null : messageSender.fetchChapters(info.bookId);
                boolean net = fetched != null;
                ArrayList<ChapterInfo> list = net ? fetched : getChapters(info.bookId);
                boolean ok = !list.isEmpty();
                int before = getChapters(info.bookId).size();

                ContentRequest req = new ContentRequest();
                req.bookId = info.bookId;
                req.clearOld = true;
                req.newChapters = list;
                req.shelfCpId = info.shelfCpId;
                NovelMessage m48 = new NovelMessage(ok, 48);
                m48.bookId = info.bookId;
                m48.request = req;
                m48.fromNetwork = net;
                messageSender.dispatch(m48);

                NovelMessage m7 = new NovelMessage(ok, 7);
                m7.bookId = info.bookId;
                m7.shelfCpId = m7.sourceType = info.shelfCpId;
                m7.fromNetwork = net;
                if (ok) {
                    ChapterInfo last = list.get(list.size() - 1);
                    m7.latestChapterId = last.chapterId;
                    m7.latestChapterName = last.chapterName;
                    m7.latestChapterSerial = last.serialId;
                    m7.serialNum = list.size();
                }
                messageSender.dispatch(m7);

                NovelMessage m6 = new NovelMessage(ok, 6);
                m6.bookId = info.bookId;
                m6.shelfCpId = info.shelfCpId;
                m6.fromNetwork = net;
                m6.finished = true;
                m6.chapters = list;
                m6.serialNum = list.size();
                m6.chapterDiff = before != list.size();
                messageSender.dispatch(m6);
            }
        });
    }

    /**
     * Reloads a book from its source: a local text file is split into chapters again, a server book's
     * chapter list is fetched again (a PDF keeps its outline); either way the list comes back as types 48, 7 and 6.
     * The request's from, type, force, extra and priority are the real server's; the in-process one needs none.
     */
    public void load(String bookId, String url, int from, int type, boolean force, Object extra, int priority) {
        final NovelInfo info = getNovelInfo(bookId, 2, 0);
        if (info == null) return;
        // a PDF's catalog is its outline, which its reader page stores
        if (!NovelInfo.isLocalBook(bookId) || BookFileUtils.getFileType(bookId) == 2) {
            loadChapters(info, 0);
            return;
        }
        novelContext.getTxtParser().parse(info, new TxtChapterParser.Listener() {
            @Override
            public void onChaptersDivided(String docId, int ret) {
                loadChapters(info, 0);
            }
        });
    }

    // ---------------------------------------------------------------- content

    /** The chapter's text from the offline cache, or null. */
    public NovelContentInfo getCachedContent(String bookId, int serialId) {
        String text = NovelCacheEngine.getInstance().readChapter(bookId, serialId);
        return text == null ? null : toContent(bookId, serialId, text, new NovelContentInfo());
    }

    NovelContentInfo toContent(String bookId, int serialId, String text, NovelContentInfo ci) {
        ChapterInfo c = getChapterInfo(bookId, serialId);
        ci.bookId = bookId;
        ci.serialId = serialId;
        ci.content = text;
        if (c != null) {
            ci.chapterName = c.chapterName;
            ci.price = c.price;
        }
        ci.contentKey = bookId + "_" + serialId;
        File f = new File(NovelCacheEngine.getInstance().getCachedChapter(bookId, serialId) != null
                ? NovelCacheEngine.getInstance().getCachedChapter(bookId, serialId).contentPath : "");
        ci.mLastModifyTime = f.lastModified();
        return ci;
    }

    public ChapterContent getChapterContent(String bookId, int serialId) {
        String text = NovelCacheEngine.getInstance().readChapter(bookId, serialId);
        if (text == null) return null;
        ChapterContent cc = (ChapterContent) toContent(bookId, serialId, text, new ChapterContent());
        cc.text = text;
        cc.chapterTitle = cc.chapterName;
        return cc;
    }

    public NovelContentInfo findSplitterData(String bookId, int chapterId) {
        ChapterInfo c = findChapterInfo(bookId, chapterId);
        return c == null ? null : getCachedContent(bookId, c.serialId);
    }

    public NovelContentInfo loadSplitterData(int chapterId, NovelInfo info, boolean mayRequest, int offset, String url, int reqType,
                                             int realSerialId, boolean payByUser, boolean preload, boolean showTip, ContentCallback cb) {
        ChapterInfo ci = findChapterInfo(info.bookId, chapterId);
        NovelContentInfo data = getContent(ci != null ? ci.serialId : chapterId, info, mayRequest, offset, url, reqType, realSerialId,
                payByUser, preload, showTip, cb);
        // a chapter not bought has no text yet, but its price is known from the chapter list
        return data != null || ci == null || mayRequest ? data : toContent(info.bookId, ci.serialId, null, new NovelContentInfo());
    }

    public boolean isRealContent(String content) {
        return content != null && content.trim().length() > 0;
    }

    /**
     * A chapter's text: from the cache at once (also to cb), else, with mayRequest, from the server:
     * the reply is a type-2 message (requestType = reqType, data OptContentRsp) and cb gets the text
     * (or null). Without mayRequest a missing chapter gives null (cb too). The offset, url, payByUser and preload
     * are the real server's; the in-process one needs none.
     */
    public NovelContentInfo getContent(final int serialId, final NovelInfo info, boolean mayRequest, int offset, String url,
                                       final int reqType, final int realSerialId, boolean payByUser, boolean preload, final boolean showTip,
                                       final ContentCallback cb) {
        remember(info);
        NovelContentInfo cached = getCachedContent(info.bookId, serialId);
        if (cached != null || !mayRequest || NovelInfo.isLocalBook(info.bookId)) { // a local book's text is only in its file
            if (cb != null) cb.onCallback(cached);
            return cached;
        }
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<Integer> ids = new ArrayList<Integer>();
                ids.add(serialId);
                OptContentRsp rsp = messageSender.fetchContents(info.bookId, ids);
                NovelContentInfo content = saveContents(info.bookId, rsp) > 0 ? getCachedContent(info.bookId, serialId) : null;
                ContentRequest req = new ContentRequest();
                req.action = 110;
                req.source = reqType == 100 ? 0 : reqType == 101 ? 1 : 2;
                req.bookId = info.bookId;
                req.serialId = serialId;
                req.shelfCpId = info.shelfCpId;
                req.novelInfo = info;
                req.chapterIds.add(serialId);
                // a chapter to buy is answered too (heading and price, iRet 1013)
                NovelMessage m = new NovelMessage(content != null || rsp.iRet == 1013 && !rsp.vecContent.isEmpty(), 2);
                m.bookId = info.bookId;
                m.serialId = serialId;
                m.realSerialId = realSerialId;
                m.requestType = reqType;
                m.request = req;
                m.fromNetwork = true;
                m.showTip = showTip;
                m.data = rsp;
                m.retCode = content != null ? 0 : rsp.iRet != 0 ? rsp.iRet : -1;
                m.errorCode = m.retCode;
                messageSender.dispatch(m);
                if (cb != null) cb.onCallback(content);
            }
        });
        return null;
    }

    /** Stores every chapter of a content reply in the offline cache; returns how many. */
    int saveContents(String bookId, OptContentRsp rsp) {
        int n = 0;
        if (rsp == null || rsp.vecContent == null) return 0;
        for (BookSerialContent sc : rsp.vecContent) {
            if (sc == null || sc.stSerialInfo == null || sc.stContent == null) continue;
            if (NovelCacheEngine.getInstance().saveChapter(bookId, sc.stSerialInfo.iSerialId, sc.stContent.sContent) != null) n++;
        }
        return n;
    }

    public void handleOptContent(OptContentRsp rsp, ContentRequest request, Object optExtra) {
        String bookId = request != null ? request.bookId : rsp != null ? rsp.sBookId : null;
        if (bookId != null && saveContents(bookId, rsp) > 0) refreshChapters(bookId, false);
    }

    /** Fetches one chapter into the cache now (prefetch); true when it is cached afterwards. */
    public boolean fetchAndCache(String bookId, int serialId) {
        ArrayList<Integer> ids = new ArrayList<Integer>();
        ids.add(serialId);
        return saveContents(bookId, messageSender.fetchContents(bookId, ids)) > 0;
    }

    /**
     * Checks the cached text against the server; a changed chapter comes back as type 10. Returns 1 when checked.
     * Only the book and serial matter to the in-process server.
     */
    public int reportContent(final String bookId, int bookType, int autoBuy, final int serialId, int from, int serialNum, int source,
                             String url, int reqType, int offset, String contentKey, String contentVersion, boolean force, boolean cached,
                             Object extra) {
        if (!NovelInfo.isValidBookId(bookId)) return 0;
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                String old = NovelCacheEngine.getInstance().readChapter(bookId, serialId);
                ArrayList<Integer> ids = new ArrayList<Integer>();
                ids.add(serialId);
                OptContentRsp rsp = messageSender.fetchContents(bookId, ids);
                boolean changed = !rsp.vecContent.isEmpty() && rsp.vecContent.get(0).stContent != null && (old == null || !old.equals(rsp.vecContent.get(0).stContent.sContent));
                if (changed) saveContents(bookId, rsp);
                NovelMessage m = new NovelMessage(changed, 10);
                m.bookId = bookId;
                m.serialId = serialId;
                m.data = changed ? rsp : null;
                messageSender.dispatch(m);
            }
        });
        return 1;
    }

    /**
     * A chapter was handed to the reader (opened or preloaded, so the read position is left to
     * updateReadSerial/syncReadProgress): the next chapters are prefetched.
     */
    public void onContentOpened(String bookId, int serialId, Object contentInfo, NovelInfo info) {
        NovelInfo shelfInfo = getNovelInfo(bookId, 0, info.shelfCpId);
        if (!NovelInfo.isLocalBook(bookId)) doBookPrefetch(serialId, shelfInfo != null ? shelfInfo : info);
    }

    // ---------------------------------------------------------------- offline download

    public boolean isDownloading(String bookId) {
        return Boolean.TRUE.equals(offlineTasks.get(bookId));
    }

    @Override
    public boolean addToDownload(NovelInfo info) {
        return startBookCache(info);
    }

    @Override
    public void cancelDownload() {
        pendingInfo = null;
        dialogHost = null;
    }

    /**
     * Starts an offline task: the chapter list is refreshed, then type 13 tells the data manager the
     * task's serial count, action and chapter stack.
     */
    public void startOfflineTask(final NovelInfo info, final int action) {
        abandonedBooks.remove(info.bookId); // a new task's progress counts again
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChapterInfo> list = messageSender.fetchChapters(info.bookId);
                if (list != null) updateChapterList(true, info.bookId, list);
                NovelMessage m = new NovelMessage(true, 13);
                m.bookId = info.bookId;
                m.shelfCpId = info.shelfCpId;
                m.offlineType = action;
                m.serialNum = list != null ? list.size() : info.serialNum;
                m.chapterStack = info.cacheStack;
                messageSender.dispatch(m);
            }
        });
    }

    /** Gets the book's serial count from the server into msg.arg1, then sends msg (101). */
    public void requestOfflineInfo(final Message msg) {
        final String bookId = (String) ((Object[]) msg.obj)[0];
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                ArrayList<ChapterInfo> list = messageSender.fetchChapters(bookId);
                if (list != null) {
                    updateChapterList(true, bookId, list);
                    msg.arg1 = list.size();
                }
                workHandler.sendMessage(msg);
            }
        });
    }

    /** One stack of the given stacks' ids (nulls skipped), lowest id on top, no repeats. */
    public static Stack<Integer> mergeStacks(Collection[] stacks) {
        java.util.TreeSet<Integer> ids = new java.util.TreeSet<Integer>();
        for (Collection c : stacks) {
            if (c == null) continue;
            for (Object o : c) ids.add((Integer) o);
        }
        Stack<Integer> out = new Stack<Integer>();
        for (Integer id : ids.descendingSet()) out.push(id);
        return out;
    }

    /** The highest serial from `from` on (at most count of them) cached without a gap; from-1 if none. */
    public int findDoneSerialId(String bookId, int from, int serialNum, int count) {
        int done = from - 1;
        int end = Math.min(serialNum, from + count - 1);
        while (done + 1 <= end && NovelCacheEngine.getInstance().hasChapterFile(bookId, done + 1)) done++;
        return done;
    }

    public Stack<Integer> getCachedStack(String bookId) {
        Stack<Integer> s = new Stack<Integer>();
        NovelInfo info = getNovelInfo(bookId, 2, 0);
        int n = Math.max(getChapters(bookId).size(), info != null ? info.serialNum : 0);
        for (int sid = n; sid >= 1; sid--) {
            if (NovelCacheEngine.getInstance().hasChapterFile(bookId, sid)) s.push(sid);
        }
        return s;
    }

    public void onCacheCallback(NovelCallbackInfo info) {
        workHandler.obtainMessage(104, info).sendToTarget();
    }

    /** Marks a shelf book as fully cached. */
    public void onBookCached(String bookId, int shelfCpId, int totalSerialNum, Object extra) {
        NovelInfo info = getNovelInfo(bookId, 0, shelfCpId);
        if (info != null) {
            info.offlineFlag = 1;
            if (totalSerialNum > 0) info.cacheSerialNum = totalSerialNum;
            saveBook(info);
        }
        refreshChapters(bookId, true);
    }

    /** Nothing left to fetch: the task ends as finished (and the user is told it is cached). */
    public void notifyCacheComplete(String bookId, int shelfCpId, int serialNum, boolean updated) {
        NovelCallbackInfo done = progress(bookId, shelfCpId, serialNum, 106, serialNum, null);
        done.isFinished = true;
        onCacheCallback(done);
        NovelCallbackInfo end = progress(bookId, shelfCpId, serialNum, 106, serialNum, null);
        end.isDownloading = false;
        end.errorType = 3;
        onCacheCallback(end);
    }

    static NovelCallbackInfo progress(String bookId, int shelfCpId, int serialId, int action, int total, Object extra) {
        NovelCallbackInfo cb = new NovelCallbackInfo();
        cb.mode = 1;
        cb.bookId = bookId;
        cb.shelfCpId = shelfCpId;
        cb.serialId = serialId;
        cb.action = action;
        cb.totalSerialNum = total;
        cb.extra = extra;
        cb.isDownloading = true;
        cb.cacheState = 1;
        return cb;
    }

    /**
     * Downloads chapters start..start+count-1 plus those in stack, one per main-loop turn; each
     * saved chapter is reported (mode 2 and mode 1), and the end as finished plus, for offline
     * actions, the "cached" notice. Returns the number of chapters requested (0 = nothing). The offset, url,
     * priority, content key and version, force and preload are the real server's; the in-process one needs none.
     */
    public int requestContents(String bookId, int shelfCpId, int cpBookId, int start, int count, int total, int offset, String url,
                               int action, int priority, String contentKey, String contentVersion, boolean force, boolean preload,
                               Stack<Integer> stack) {
        java.util.TreeSet<Integer> ids = new java.util.TreeSet<Integer>();
        for (int sid = Math.max(1, start); sid < start + count; sid++) ids.add(sid);
        if (stack != null) ids.addAll(stack);
        if (ids.isEmpty()) return 0;
        ContentRequest req = new ContentRequest();
        req.action = action;
        req.source = 2;
        req.bookId = bookId;
        req.shelfCpId = shelfCpId;
        req.serialId = ids.first();
        int known = total > 0 ? total : getBookChapterCount(bookId);
        req.totalSerialNum = known > 0 ? known : ids.last();
        req.chapterIds.addAll(ids);
        req.novelInfo = getNovelInfo(bookId, 2, shelfCpId);
        workHandler.post(new DownloadStep(req, new ArrayList<Integer>(ids), 0));
        return ids.size();
    }

    public int requestContentsByStack(String bookId, int shelfCpId, int cpBookId, Stack<Integer> stack, int offset, String url,
                                      int action, int priority, String contentKey, String contentVersion, boolean force,
                                      Object extra, boolean preload) {
        return requestContents(bookId, shelfCpId, cpBookId, 0, 0, 0, offset, url, action, priority, contentKey, contentVersion,
                force, preload, stack);
    }

    /** One chapter of a download request. */
    class DownloadStep implements Runnable {
        final ContentRequest req;
        final ArrayList<Integer> ids;
        final int index;

        DownloadStep(ContentRequest req, ArrayList<Integer> ids, int index) {
            this.req = req;
            this.ids = ids;
            this.index = index;
        }

        @Override
        public void run() {
            boolean offline = NovelQuanRequester.isOfflineAction(req.action);
            int sid = ids.get(index);
            if (!NovelCacheEngine.getInstance().hasChapterFile(req.bookId, sid)) {
                ArrayList<Integer> one = new ArrayList<Integer>();
                one.add(sid);
                OptContentRsp rsp = messageSender.fetchContents(req.bookId, one);
                if (rsp.iRet == -1) {
                    // the server does not know the book: the request fails
                    NovelMessage m = new NovelMessage(false, 3);
                    m.bookId = req.bookId;
                    m.request = req;
                    m.action = req.action;
                    m.errorType = 2;
                    m.errorCode = m.retCode = -1;
                    messageSender.dispatch(m);
                    return;
                }
                if (saveContents(req.bookId, rsp) > 0) {
                    ChapterInfo saved = NovelCacheEngine.getInstance().getCachedChapter(req.bookId, sid);
                    NovelCallbackInfo chapter = new NovelCallbackInfo();
                    chapter.mode = 2;
                    chapter.bookId = req.bookId;
                    chapter.serialId = sid;
                    chapter.action = req.action;
                    chapter.contentPath = saved != null ? saved.contentPath : null;
                    chapter.contentSize = saved != null ? saved.contentSize : 0;
                    chapter.cacheState = 1;
                    onCacheCallback(chapter);
                }
            }
            boolean last = index == ids.size() - 1;
            if (offline && !last) {
                NovelCallbackInfo p = progress(req.bookId, req.shelfCpId, sid, req.action, req.totalSerialNum, req.extra);
                p.isUpdated = (index + 1) % 10 == 0;
                onCacheCallback(p);
            }
            if (!last) {
                workHandler.post(new DownloadStep(req, ids, index + 1));
                return;
            }
            if (offline) {
                NovelCallbackInfo done = progress(req.bookId, req.shelfCpId, sid, req.action, req.totalSerialNum, req.extra);
                done.isFinished = true;
                onCacheCallback(done);
                NovelCallbackInfo end = progress(req.bookId, req.shelfCpId, sid, req.action, req.totalSerialNum, req.extra);
                end.isDownloading = false;
                end.errorType = 3;
                onCacheCallback(end);
            }
            NovelMessage m = new NovelMessage(true, 3);
            m.bookId = req.bookId;
            m.request = req;
            m.action = req.action;
            m.finished = true;
            m.serialId = sid;
            messageSender.dispatch(m);
        }
    }

    // ---------------------------------------------------------------- host facade

    /** What the data source needs from its surroundings: storage, settings, pay records, dialogs. */
    public class Host {
        public final Storage storage = new Storage();
        public final Config config = new Config();
        public final ReadSetting readSetting = new ReadSetting();
        private final Dialogs dialogs = new Dialogs();
        private final Shelf shelfExt = new Shelf();

        public NovelPayContext.PayStore payInfos() {
            return novelContext.payInfos();
        }

        public NovelOfflineManager cacheInfos() {
            return NovelOfflineManager.getInstance();
        }

        public Dialogs dialogs() {
            return dialogs;
        }

        public Shelf shelf() {
            return shelfExt;
        }
    }

    SharedPreferences prefs() {
        return ContextHolder.getAppContext().getSharedPreferences("novel_data", Context.MODE_PRIVATE);
    }

    /** The offline cache folder. */
    public class Storage {
        public File getCacheDir() {
            File dir = new File(ContextHolder.getAppContext().getFilesDir(), "novel_cache");
            dir.mkdirs();
            return dir;
        }

        public boolean canWrite() {
            File dir = getCacheDir();
            return dir.isDirectory() && dir.canWrite();
        }
    }

    /** Offline integrity-check state, kept in preferences. */
    public class Config {
        public boolean isOfflineChecked() {
            return prefs().getBoolean("offline_checked", false);
        }

        public void setOfflineChecked(boolean checked) {
            prefs().edit().putBoolean("offline_checked", checked).apply();
        }

        public boolean isOfflineCheckDisabled() {
            return prefs().getBoolean("offline_check_disabled", false);
        }
    }

    /** Reading settings: the prefetch mode (0 off, 1 a few chapters, 2 more). */
    public class ReadSetting {
        public int getPrefetchMode() {
            return prefs().getInt("prefetch_mode", 1);
        }
    }

    /** Download dialogs: messages as toasts. A book's download state (2 started, 3 queued) is the host's to show; the plug-in shows none. */
    public class Dialogs {
        public void showMessage(Object host, String title, String message, Bundle data) {
            MttToaster.showText(TextUtils.isEmpty(message) ? title : title + "\uff0c" + message, 0);
        }

        public void notifyState(String bookId, int state) {
        }

        public void clearState(String bookId) {
        }
    }

    /** Extra shelf settings sent with the shelf; the plug-in uses none of them. */
    public class Shelf {
        public void updateShelfExt(Map<String, String> info) {
        }
    }
}
