package com.tencent.mtt.external.novel.base.context;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.stat.StatManager;
import com.tencent.mtt.external.novel.base.MTT.NovelSysConfig;
import com.tencent.mtt.external.novel.base.core.FileManager;
import com.tencent.mtt.external.novel.base.core.NovelPayContext;
import com.tencent.mtt.external.novel.base.data.ChapterDataSource;
import com.tencent.mtt.external.novel.base.data.NovelAdManager;
import com.tencent.mtt.external.novel.base.data.PluginActionHandler;
import com.tencent.mtt.external.novel.base.data.ReadActionStore;
import com.tencent.mtt.external.novel.base.data.ReaderMode;
import com.tencent.mtt.external.novel.base.data.TxtChapterParser;
import com.tencent.mtt.external.novel.base.data.offline.OfflineDialogDownloader;
import com.tencent.mtt.external.novel.base.engine.NovelEpubHelper;
import com.tencent.mtt.external.novel.base.engine.offline.OfflineController;
import com.tencent.mtt.external.novel.base.file.BookFileLoader;
import com.tencent.mtt.external.novel.base.model.BookManager;
import com.tencent.mtt.external.novel.base.model.BookStore;
import com.tencent.mtt.external.novel.base.model.JsExtension;
import com.tencent.mtt.external.novel.base.model.NovelDataStore;
import com.tencent.mtt.external.novel.base.model.OfflineManager;
import com.tencent.mtt.external.novel.base.model.PrefStore;
import com.tencent.mtt.external.novel.base.model.ResourceLoader;
import com.tencent.mtt.external.novel.base.model.SnapshotHost;
import com.tencent.mtt.external.novel.base.model.cache.NovelCacheManager;
import com.tencent.mtt.external.novel.base.outhost.NovelInterfaceAbstract;
import com.tencent.mtt.external.novel.base.ui.NovelSettings;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.reader.IReader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The plug-in's shared context (NovelInterfaceImpl.getInstance().sContext), the full one. One object
 * under four names: NovelContextImpl extends base.core.NovelContextBase extends this extends
 * NovelPayContext (the pay part); base.tools.NovelContext is this class. NovelContextImpl fills the
 * stores and returns the parts other packages implement.
 */
public abstract class NovelContext extends NovelPayContext {
    /** Same scale as discountBase: a full (undiscounted) price. */
    public int fullDiscount = discountBase;
    // written by NovelContextImpl
    public int appType;
    public FileManager fileManager;
    public NovelDataStore dataStore;
    public PrefStore prefs;
    public NovelSettings settings;
    public ResourceLoader resourceLoader;
    public String eventKey;
    public ReadActionStore dbHelper;
    public NovelInterfaceAbstract hostInterface;
    public int timeoutMs;
    protected NovelCacheManager cacheManager;
    protected BookStore bookStore;

    public final Context appContext = ContextHolder.getAppContext();
    /** Chapter prices are in hundredths of the shown unit. */
    public int priceUnit = 100;
    public final StatManager statManager = StatManager.getInstance();
    public final UrlProvider urlProvider = new UrlProvider();
    public final UrlProvider urlConfig = urlProvider;
    public final UrlRouter urlRouter = new UrlRouter();
    /** Screen geometry, read under several names. */
    public final Screen insets = new Screen();
    public final Screen uiConfig = insets;
    public final Screen layoutConfig = insets;
    public final Screen displayInfo = insets;
    public final PageStat pageStat = new PageStat();
    /** The offline manager, reached once the context exists (it is built from the context). */
    public final OfflineStore offlineStore = new OfflineStore();
    public final LoadingHelper loadingHelper = new LoadingHelper();
    public final ReaderController readerStatus = new ReaderController();
    /** The page-turn mode the user chose; getController().setMode changes a reader only. */
    public final ReaderMode readerMode = new ReaderMode();
    /** Same SharedPreferences as settings, so either name sees what the other writes. */
    public final NovelSettings userSettings = new NovelSettings(new NovelDataStore(0));
    private final ReaderLayout readerLayout = new ReaderLayout();
    private final BookFinder bookFinder = new BookFinder();
    private final ChapterBuyManager chapterBuyManager = new ChapterBuyManager();
    private final PageController pageController = new PageController();
    private NovelSysConfig sysConfig;
    private NovelAdManager adManager;
    private PluginActionHandler pluginManager;
    private TxtChapterParser txtParser;
    private BookFileLoader bookFileLoader;
    private OfflineDialogDownloader offlineController;
    private OfflineController offlineChecker;
    private NovelEpubHelper epubManager;

    public abstract OfflineManager getOfflineManager();

    public abstract BookManager getBookManager();

    public abstract NovelCacheManager getCacheManager();

    public abstract BookStore getBookStore();

    public abstract ChapterDataSource getChapterDataSource();

    public abstract SnapshotHost getSnapshotHost();

    public abstract JsExtension getJsExtension();

    // --- parts other packages write: the data source, offline manager, cache and book manager ---
    @Override
    public ChapterDataSource getDiscountService() {
        return getChapterDataSource();
    }

    public synchronized NovelSysConfig getSysConfig() {
        if (sysConfig == null) {
            sysConfig = new NovelSysConfig();
        }
        return sysConfig;
    }

    public BookFinder getBookFinder() {
        return bookFinder;
    }

    public ReaderController getController() {
        return readerStatus;
    }

    public ReaderController getFrameController() {
        return readerStatus;
    }

    public ReaderLayout getReaderLayout() {
        return readerLayout;
    }

    public ReaderLayout getReaderConfig() {
        return readerLayout;
    }

    public ChapterBuyManager getChapterBuyManager() {
        return chapterBuyManager;
    }

    public PageController getPageController() {
        return pageController;
    }

    public synchronized NovelAdManager getAdManager() {
        if (adManager == null) {
            adManager = new NovelAdManager();
        }
        return adManager;
    }

    public synchronized PluginActionHandler getPluginManager() {
        if (pluginManager == null) {
            pluginManager = new PluginActionHandler();
        }
        return pluginManager;
    }

    public synchronized TxtChapterParser getTxtParser() {
        if (txtParser == null) {
            txtParser = new TxtChapterParser();
        }
        return txtParser;
    }

    public synchronized BookFileLoader getBookFileLoader() {
        if (bookFileLoader == null) {
            bookFileLoader = new BookFileLoader();
        }
        return bookFileLoader;
    }

    public synchronized OfflineDialogDownloader getOfflineController() {
        if (offlineController == null) {
            offlineController = new OfflineDialogDownloader();
        }
        return offlineController;
    }

    public synchronized OfflineController getOfflineChecker() {
        if (offlineChecker == null) {
            offlineChecker = new OfflineController();
        }
        return offlineChecker;
    }

    public synchronized NovelEpubHelper getEpubManager() {
        if (epubManager == null) {
            epubManager = new NovelEpubHelper();
        }
        return epubManager;
    }

    // --- small parts of the context itself ---

    /** Web addresses of the store: 1 the store home, 6 the book detail prefix (+ bookId). */
    public static class UrlProvider {
        static final String STORE = "http://novel.example/store";

        public String getUrl(int type) {
            return type == 6 ? STORE + "/detail?bookId=" : STORE;
        }
    }

    /** Normalises plug-in URLs before the container routes them. */
    public static class UrlRouter {
        /** Nothing to set up: resolve reads each URL as it comes. */
        public void prepare(String url) {
        }

        public String resolve(String url, Object extra) {
            if (url == null) {
                return "qb://ext/novel/shelf";
            }
            String trimmed = url.trim();
            if (trimmed.equalsIgnoreCase("qb://ext/novel") || trimmed.equalsIgnoreCase("qb://ext/novel/")) {
                return "qb://ext/novel/shelf";
            }
            return trimmed;
        }
    }

    public class OfflineStore {
        public boolean hasOfflineFile(String bookId) {
            return getOfflineManager().hasOfflineFile(bookId);
        }
    }

    /** Screen geometry: status bar, navigation bar and the reader's content rectangle. */
    public class Screen {
        private int dimen(String name) {
            Resources res = appContext != null ? appContext.getResources() : Resources.getSystem();
            int id = res.getIdentifier(name, "dimen", "android");
            return id > 0 ? res.getDimensionPixelSize(id) : 0;
        }

        public int getStatusBarHeight() {
            return dimen("status_bar_height");
        }

        public int getBottomInset() {
            return 0;
        }

        public Rect getContentBounds() {
            DisplayMetrics dm = (appContext != null ? appContext.getResources() : Resources.getSystem()).getDisplayMetrics();
            return new Rect(0, getStatusBarHeight(), dm.widthPixels, dm.heightPixels - getBottomInset());
        }
    }

    /** Page impressions, each sent as a beacon. */
    public class PageStat {
        public void onPageShown(View page, String pageName, String action, String id) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("page", pageName);
            data.put("action", action);
            data.put("id", id);
            statManager.statWithBeacon("novel_page_shown", data);
        }
    }

    /**
     * The shared loading state. The plug-in shows no loading view outside its pages (each reader page
     * has its own cover, ContentPageBase.showLoading), so there is nothing to change here.
     */
    public static class LoadingHelper {
        public void showLoading(boolean show, long delayMs) {
        }
    }

    /** Reader page mode and frame state (controller, frame controller and reader status in one). */
    public class ReaderController {
        public int currentState;

        public int getStatus() {
            return currentState;
        }

        /** Frame state of the reader (menus, locked...); 5 while reading aloud. */
        public void setState(int state, IReader reader) {
            currentState = state;
            if (reader != null) {
                Bundle b = new Bundle();
                b.putInt("FrameState", state);
                reader.doAction(34, b, null);
            }
        }

        /** Page-turn mode for this reader only; the stored reader mode stays as it is. */
        public void setMode(int mode, IReader reader) {
            if (reader != null) {
                Bundle b = new Bundle();
                b.putInt("PageMode", mode);
                reader.doAction(34, b, null);
            }
        }
    }

    /** Lays readers out on the screen and binds them to a book. */
    public class ReaderLayout {
        private final Map<IReader, Rect> bounds = new WeakHashMap<IReader, Rect>();
        public final Map<IReader, String> books = new WeakHashMap<IReader, String>();

        public void layout(IReader reader, Rect rect) {
            if (reader == null || rect == null) {
                return;
            }
            bounds.put(reader, new Rect(rect));
            Bundle b = new Bundle();
            b.putInt("Left", rect.left);
            b.putInt("Top", rect.top);
            b.putInt("Width", rect.width());
            b.putInt("Height", rect.height());
            b.putInt("FontSizeLevel", settings.getFontSizeLevel());
            reader.doAction(34, b, null);
        }

        public void refresh(IReader reader) {
            Rect r = bounds.get(reader);
            layout(reader, r != null ? r : displayInfo.getContentBounds());
        }

        /** Lays a reader out for a full screen in the given orientation; returns its height. */
        public int layoutReader(IReader reader, int mode, boolean landscape, String bookId) {
            DisplayMetrics dm = (appContext != null ? appContext.getResources() : Resources.getSystem()).getDisplayMetrics();
            int w = landscape ? Math.max(dm.widthPixels, dm.heightPixels) : Math.min(dm.widthPixels, dm.heightPixels);
            int h = landscape ? Math.min(dm.widthPixels, dm.heightPixels) : Math.max(dm.widthPixels, dm.heightPixels);
            layout(reader, new Rect(0, layoutConfig.getStatusBarHeight(), w, h));
            books.put(reader, bookId);
            return h;
        }

        public void initReader(IReader reader) {
            if (reader != null) {
                reader.setNightMode(settings.isNightMode());
            }
        }

        public void bindBook(IReader reader, String bookId) {
            if (reader != null) {
                books.put(reader, bookId);
            }
        }
    }

    /** Finds the book record for a local file: the shelf entry, else a new local record put on the shelf. */
    public class BookFinder {
        public NovelInfo findBook(String filePath) {
            if (TextUtils.isEmpty(filePath)) {
                return null;
            }
            File file = new File(filePath);
            if (!file.isFile()) {
                return null;
            }
            filePath = file.getAbsolutePath(); // a relative path names the same book
            for (NovelInfo info : NovelDataManager.getInstance().getBookList()) {
                if (info != null && filePath.equalsIgnoreCase(info.filePath)) {
                    return info;
                }
            }
            NovelInfo info = new NovelInfo();
            info.bookType = 0;
            info.filePath = filePath;
            String name = file.getName();
            int dot = name.lastIndexOf('.');
            info.bookName = dot > 0 ? name.substring(0, dot) : name;
            info.bookId = filePath; // a local book's id is its path
            NovelDataManager.getInstance().addToShelf(info, 311);
            return info;
        }
    }

    /** Chapter-buy offers per book, as the server gives them; an offer is flagged until it is used. */
    public static class ChapterBuyManager {
        private final Map<String, com.tencent.mtt.external.novel.shelf.NovelContentPage> listeners =
                new HashMap<String, com.tencent.mtt.external.novel.shelf.NovelContentPage>();
        private final Handler handler = new Handler(Looper.getMainLooper());

        public void request(final String bookId, final com.tencent.mtt.external.novel.shelf.NovelContentPage page) {
            listeners.put(bookId, page);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (listeners.get(bookId) == page) {
                        java.util.ArrayList<com.tencent.mtt.external.novel.base.model.ChapterBuyInfo> buys =
                                NovelDataManager.getInstance().messageSender.fetchChapterBuys(bookId);
                        for (com.tencent.mtt.external.novel.base.model.ChapterBuyInfo buy : buys) {
                            buy.showFlag = !cleared.contains(buy.title);
                        }
                        page.setChapterBuys(buys.toArray(new com.tencent.mtt.external.novel.base.model.ChapterBuyInfo[0]));
                    }
                }
            });
        }

        private final java.util.Set<String> cleared = new java.util.HashSet<String>();

        /** The offer was used: its flag stays off for this book from now on. */
        public void clearFlag(com.tencent.mtt.external.novel.base.model.ChapterBuyInfo buy) {
            if (buy != null) {
                buy.showFlag = false;
                cleared.add(buy.title);
            }
        }

        public void removeListener(String bookId, com.tencent.mtt.external.novel.shelf.NovelContentPage page) {
            if (listeners.get(bookId) == page) {
                listeners.remove(bookId);
            }
        }
    }

    /** Opens the account page (host window 106) for a page that asks for it. */
    public static class PageController {
        public void open(Object fromPage) {
            com.tencent.mtt.base.functionwindow.FunctionWindowManager.getInstance().startWindow(106, null);
        }
    }
}
