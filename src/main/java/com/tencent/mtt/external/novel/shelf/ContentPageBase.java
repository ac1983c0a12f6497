/*
 * Base of the reading pages. The constructor lays out a root layout holding the reader frame and a
 * 3-pixel auto-read pointer, and keeps a text view ready as the loading/error cover. initData
 * reads the book from the page bundle, builds the title bar, menu and purchase view once, and
 * calls the subclass hooks in a fixed order, ending with initReaderAndNovelData. Reader
 * notifications arrive in callbackAction, which handles a few and forwards every one to the
 * registered ReaderListeners. active, deactive and destroy save or restore listener state and
 * pause, resume or stop auto-read; while read-aloud plays, back, key and touch input reach it
 * first.
 */
package com.tencent.mtt.external.novel.shelf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.base.window.WindowHost;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.core.NovelContextBase;
import com.tencent.mtt.external.novel.base.manager.ReaderFactory;
import com.tencent.mtt.external.novel.base.model.NovelContentInfo;
import com.tencent.mtt.external.novel.base.reader.ReaderPlugin;
import com.tencent.mtt.external.novel.base.ui.AutoPointerListener;
import com.tencent.mtt.external.novel.base.ui.NovelPageBase;
import com.tencent.mtt.external.novel.engine.NovelAutoReadController;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.novel.tts.NovelTtsController;
import com.tencent.mtt.external.novel.base.tts.NVTTSControllerBase;
import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.ReaderSource;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A reading page (text, PDF): holds the book and its reader, builds the title bar, the reader menu and the
 * loading/error/purchase views, routes the reader's notifications to the page and its listeners (read-aloud),
 * and runs auto-read and read-aloud. Subclasses load the content (initReaderAndNovelData) and react to the
 * reader (callbackAction).
 */
public abstract class ContentPageBase extends NovelPageBase
        implements View.OnClickListener, ReaderPlugin.Callback, AutoPointerListener {

    /** Listens to what happens on the page. */
    public interface PageListener {
        void onReaderAction(int action, Object arg1, Object arg2);

        void onViewTagClick(int viewTag);

        void onPayFlowFinished();
    }

    /** A page listener that follows the reader closely (read-aloud). */
    public interface ReaderListener extends PageListener {
        /**
         * Called by getTts right after the controller is registered in pageListeners.
         */
        void onReaderAttached(ContentPageBase page);

        /**
         * Receives every action passed to callbackAction, after the page's own handling.
         */
        void onReaderNotify(int notifyId, Object arg1, Object arg2);

        boolean handleReaderInput(int action, int value, int type);

        /**
         * Called on action 12, after readerReady is set and the loading view is hidden.
         */
        void onReaderReady();

        /**
         * Called in deactive with a fresh bundle that fillSaveBundle has filled first.
         */
        boolean saveState(Bundle bundle);

        /**
         * Called in active with the bundle saved by the last deactive, before onPageShown.
         */
        boolean restoreState(Bundle bundle);

        void onPageShown();

        void onPageHidden();

        /**
         * In this class only the read-aloud controller gets these, from onWindowVisibilityChanged.
         */
        void onActivityResume();

        void onActivityPause();

        /** 2 consumed, 3 not consumed, 4 volume key while playing. */
        int handleKeyEvent(KeyEvent event);

        /**
         * back stops at read-aloud when this returns true.
         */
        boolean handleCloseRequest();

        /**
         * On the menu key's up event while playing, its result becomes dispatchKeyEvent's result.
         */
        boolean handleMenuKey();

        boolean isPlaying();
    }

    /** Receives the buttons of a paid chapter's purchase view: {ViewTag: "0" VIP, "1" chapter, "2" several, "3" book; SerialId}. */
    public interface PurchaseListener {
        /**
         * The buttons built in PurchaseView send only the tags "1" to "3".
         */
        void onPurchaseClick(Bundle data);
    }

    /** Whether chapters are bought automatically (single-chapter purchases set it). */
    public static boolean sAutoPay = false;

    /**
     * The shelf record from NovelDataManager when there is one, otherwise a new NovelInfo;
     * readBook replaces it on each book change.
     */
    public NovelInfo bookInfo;
    /**
     * A ReaderPlugin wrapping the factory's reader; it stays null until loadReader succeeds, and
     * most methods check for that.
     */
    public IReader reader;
    /**
     * From book_file_type (default 0); it selects the reader in ReaderFactory and is passed on to
     * the chapter list.
     */
    public int fileType;
    public boolean isTxtBook;
    /** 1 = open at the shelf's saved word position. */
    public int openMode;
    /**
     * True only when the bundle carries book_serial_words_num, which then gives savedPosition (0
     * when the key is absent).
     */
    public boolean useSavedPosition;
    public int savedPosition;
    public boolean directOpen = true;
    /** The reader menu (title bar and toolbar) is showing. */
    public boolean dialogShown;
    public boolean hasPendingLoad;
    public boolean needCacheCheck = true;
    public int chapterUiState;
    /**
     * The bundle's book_import_src_cp_id.
     */
    public int sourceType;
    public String reqSource = "";
    public long lastReaderLoadTime;
    public boolean lastUserDiscussShow;
    /**
     * Whether the loading/error view counts as showing; canGoBack treats it as something back can
     * undo.
     */
    public boolean loadingAttached;
    /**
     * 2 for an immediate loading view or an error, 5 for a delayed type-1 loading view.
     */
    public byte loadingType;
    public String loadingTip = "";
    /** The loading / error view. */
    public View contentView;
    public RelativeLayout rootLayout;
    public View pageView;
    /**
     * Replaced on every active from the display info; onPrepareLayout lays the reader out in it.
     */
    public Rect pageBounds = new Rect();
    public final PageAnimator pageAnimator = new PageAnimator();
    /**
     * Keyed by the listener object (read-aloud maps to itself), so each object is registered at
     * most once. Insertion order fixes the order of notifications.
     */
    public Map<Object, PageListener> pageListeners = new LinkedHashMap<Object, PageListener>();
    /**
     * Chapter bundles keyed by chapter number; action 10 looks one up, and a book change clears
     * them.
     */
    public Map<Integer, Bundle> savedBundles = new HashMap<Integer, Bundle>();
    /** The reader menu: toolbar actions, chapter bar and download progress. */
    public ReaderMenu toolbar;
    /**
     * toolbarActions and chapterListView are the same object as toolbar.
     */
    public ReaderMenu toolbarActions;
    public ReaderMenu chapterListView;
    public ContentTitleBar titleBar;
    /**
     * Built on action 25 for PDF pages; changeLayoutState shows it with a menu and hides it
     * otherwise.
     */
    public View menuView;
    public int state;
    public PurchaseView purchaseView;
    public ReaderSource pdfSource;
    /**
     * Set by onReaderLoaded and by action 12; read-aloud refuses to start until it is set.
     */
    public boolean readerReady;
    /** 0 reading, 2 menu shown, 5 read-aloud menu shown. */
    public int layoutState;
    public int pendingState;
    public boolean isShown;

    /**
     * The page's container when it is a NovelContainer; getContainer returns null otherwise.
     */
    final WindowHost host;
    final Handler mainHandler = new Handler(Looper.getMainLooper());
    final FrameLayout readerFrame;
    final TextView loadingText;
    final View pointerView;
    NovelTtsController tts;
    NovelAutoReadController autoReader;
    Bundle savedState = new Bundle();
    boolean destroyed;
    /**
     * Set while container.back runs, so back, canGoBack and a second closePage do nothing during
     * the close.
     */
    boolean closing;
    boolean titleAlwaysShown;
    boolean applyingLayout;

    /**
     * The bundle is read by initData, not here. The pointer is added after the reader frame so it
     * draws above the reader. The loading text is attached later to the page itself, where it
     * covers the whole root layout.
     */
    public ContentPageBase(Context context, FrameLayout.LayoutParams lp, WindowHost host, Bundle data) {
        super(context, lp, host);
        this.host = host;
        rootLayout = new RelativeLayout(context);
        pageView = rootLayout;
        addView(rootLayout, new FrameLayout.LayoutParams(-1, -1));
        readerFrame = new FrameLayout(context);
        rootLayout.addView(readerFrame, new RelativeLayout.LayoutParams(-1, -1));
        pointerView = new View(context);
        pointerView.setBackgroundColor(ResourceUtils.getColor(R.color.novel_auto_read_pointer));
        pointerView.setVisibility(View.GONE);
        // Full width and 3 raw pixels high; it stays hidden until auto-read starts the pointer.
        rootLayout.addView(pointerView, new RelativeLayout.LayoutParams(-1, 3));
        loadingText = new QBTextView(context);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setTextColor(ResourceUtils.getColor(R.color.novel_loading_cover_text));
        loadingText.setBackgroundColor(ResourceUtils.getColor(R.color.novel_loading_cover_bg));
        loadingText.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
        contentView = loadingText;
    }

    // ---- book and reader set-up ----

    /** Reads the book from the page bundle and starts loading: title bar, menu, listeners, chapters, reader. */
    protected void initData(Bundle data) {
        // A null bundle counts as empty, which gives an empty book id and a new NovelInfo.
        readBook(data != null ? data : new Bundle());
        initHandler();
        // The bars and views are built only on the first call; later calls reuse them.
        if (titleBar == null) {
            titleBar = new ContentTitleBar(getContext(), this, bookInfo);
            toolbar = new ReaderMenu(getContext(), this);
            toolbarActions = toolbar;
            chapterListView = toolbar;
            purchaseView = new PurchaseView(getContext());
            purchaseView.setVisibility(View.GONE);
            RelativeLayout.LayoutParams plp = new RelativeLayout.LayoutParams(-1, -2);
            plp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            rootLayout.addView(purchaseView, plp);
        }
        titleAlwaysShown = isTitleVisible();
        // The title bar is added only when the subclass wants it always visible and it is not
        // already attached.
        if (titleAlwaysShown && titleBar.getParent() == null) {
            rootLayout.addView(titleBar, new RelativeLayout.LayoutParams(-1, -2));
        }
        // Listeners are registered before the catalog and first chapter load so that they see
        // those steps. The loading view is attached before initReaderAndNovelData, so it covers
        // the page until action 12 or hideLoading.
        registerListeners();
        loadCatalog();
        loadFirstChapter();
        showLoading(0, 0);
        initReaderAndNovelData();
    }

    void readBook(Bundle data) {
        fileType = data.getInt("book_file_type", 0);
        String bookId = data.getString("book_id");
        int cpId = data.getInt("book_import_src_cp_id");
        // The shelf is asked only for a non-empty id, with 2 and the bundle's cp id.
        NovelInfo shelf = TextUtils.isEmpty(bookId) ? null : NovelDataManager.getInstance().getNovelInfo(bookId, 2, cpId);
        bookInfo = shelf != null ? shelf : new NovelInfo(bookId, cpId);
        // The bundle's title is used only when the shelf record has no name.
        if (TextUtils.isEmpty(bookInfo.bookName) && data.containsKey("book_title")) {
            bookInfo.bookName = data.getString("book_title");
        }
        // The chapter count only grows: a bundle value of 120 over a shelf value of 100 gives 120,
        // while a bundle value of 80 keeps 100.
        if (data.getInt("book_serial_num") > bookInfo.serialNum) {
            bookInfo.serialNum = data.getInt("book_serial_num");
        }
        // A positive chapter becomes both current and read; 0 or a missing key keeps the shelf's
        // position.
        if (data.getInt("book_serial_id") > 0) {
            bookInfo.setCurSerialId(data.getInt("book_serial_id"));
        }
        useSavedPosition = data.containsKey("book_serial_words_num");
        savedPosition = data.getInt("book_serial_words_num");
        // A bundle word position gives 0. With no word position and a shelf record it gives 1, to
        // open at the shelf's saved word position. A book not on the shelf gives 0.
        openMode = useSavedPosition || shelf == null ? 0 : 1;
        // A local file id counts as a text book even when the file type is not 1.
        isTxtBook = fileType == 1 || NovelInfo.isFileBook(bookInfo.bookId);
        if (data.containsKey("book_url_channel")) {
            reqSource = data.getString("book_url_channel");
        }
        sourceType = cpId;
    }

    /** Creates the reader on the calling (worker) thread; the view is attached in onReaderLoaded. */
    protected void loadReader() {
        // Runs on the calling thread. When the factory returns null, reader stays null,
        // onReaderCreated is skipped and onReaderLoaded later shows nothing.
        IReader plugin = ReaderFactory.getInstance().createReader(fileType, getContext(), true);
        if (plugin != null) {
            reader = new ReaderPlugin(plugin, this);
            onReaderCreated();
        }
    }

    protected abstract void initReaderAndNovelData();

    /** The reader exists and the first content (or none) is at hand: shows the reader. Main thread. */
    protected void onReaderLoaded(NovelContentInfo contentInfo, int serialId, Boolean byActive) {
        // Without a reader nothing is attached and readerReady stays false.
        if (reader == null) {
            return;
        }
        View view = reader.getView();
        // The view is attached once; a view that already has a parent is left where it is.
        if (view != null && view.getParent() == null) {
            readerFrame.addView(view, new FrameLayout.LayoutParams(-1, -1));
        }
        reader.setNightMode(isNight());
        readerReady = true;
    }

    public void onReaderLoadFailed(int errorCode) {
        // Error page with retry, the default retry text (empty message), the error icon and the
        // code.
        showErrorPage(true, "", R.drawable.novel_error_icon, true, false, Integer.valueOf(errorCode));
    }

    public void onChapterOpened(Bundle chapter) {
        updatePurchaseView(chapter);
    }

    /** Reader notifications: the page reacts in subclasses; read-aloud and auto-read follow here. */
    public void callbackAction(int action, Object arg1, Object arg2) {
        switch (action) {
            case 6:
                // Action 6 passes action 17 to auto-read only when auto-read runs without the
                // pointer and no menu is shown.
                if (autoReader != null && autoReader.isAutoReading() && !autoReader.isPointerType() && layoutState == 0) {
                    autoReader.handleAutoReadAction(17, false);
                }
                if (getPageType() == 1 && reader != null && bookInfo != null) { // the shelf reopens at this page
                    // The reader's word position (action 7, never below 0) is stored and synced
                    // with -1 as the second argument.
                    bookInfo.readWords = getCurrentWordPosition();
                    NovelDataManager.getInstance().syncReadProgress(bookInfo, -1, bookInfo.readWords);
                }
                if (arg1 instanceof Bundle && bookInfo != null) { // reading statistics: page Page of PageCount in the chapter
                    Bundle p = (Bundle) arg1;
                    NovelDataManager.getInstance().getReadActionManager().record(bookInfo.bookId, p.getInt("ChapterId"), p.getInt("PageCount"), p.getInt("Page"));
                }
                break;
            case 10:
                // arg1 goes through String.valueOf, so both the Integer 12 and the String "12"
                // find chapter 12. A null or non-numeric arg1 throws NumberFormatException. With
                // no bundle for that chapter, the purchase view is hidden.
                updatePurchaseView(savedBundles.get(Integer.parseInt(String.valueOf(arg1))));
                break;
            case 12:
                // Action 12 marks the reader ready, removes the loading view without animation,
                // tells ReaderListeners and then, like every action, forwards the notification
                // below.
                readerReady = true;
                hideLoading(false);
                for (PageListener l : pageListeners.values()) {
                    if (l instanceof ReaderListener) {
                        ((ReaderListener) l).onReaderReady();
                    }
                }
                break;
            case 25: // the PDF page's menu; the text page (type 1) builds its own
                if (getPageType() == 2 && reader != null) {
                    menuView = new NovelContentView(getContext(), this);
                    reader.doAction(35, menuView, null);
                }
                break;
            default:
                break;
        }
        // Iterates over a copy, so a listener added or removed during a notification does not
        // break the loop.
        for (PageListener l : pageListeners.values().toArray(new PageListener[0])) {
            if (l instanceof ReaderListener) {
                ((ReaderListener) l).onReaderNotify(action, arg1, arg2);
            }
        }
    }

    // ---- hooks ----

    /** 1 text page, 2 PDF page; read aloud runs on text pages only. */
    protected int getPageType() {
        // With 0 the base page is neither a text nor a PDF page, so progress saving on action 6,
        // the action-25 menu and read-aloud stay off until a subclass overrides this.
        return 0;
    }

    protected String getBookPath() {
        return bookInfo != null ? bookInfo.filePath : null;
    }

    protected void initHandler() {
    }

    protected void loadCatalog() {
    }

    protected void registerListeners() {
    }

    protected void loadFirstChapter() {
    }

    protected void onReaderCreated() {
    }

    protected void onRefreshUi() {
    }

    /**
     * With false, initData does not add the title bar.
     */
    protected boolean isTitleVisible() {
        return false;
    }

    protected boolean supportsChapterJump() {
        return true;
    }

    /**
     * onEnter calls this when the same book moves to another chapter.
     */
    protected void reloadContent() {
        initReaderAndNovelData();
    }

    /**
     * Called from active once pageBounds has been refreshed.
     */
    protected void onPrepareLayout() {
        if (reader != null) {
            getNovelContext().getReaderLayout().layout(reader, pageBounds);
        }
    }

    /**
     * Needs the toolbar that initData builds.
     */
    protected void setPanelVisible(boolean visible) {
        toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * true selects auto-read type 0 in toggleAutoRead, false type 1.
     */
    protected boolean isAutoPageEnabled() {
        return true;
    }

    /**
     * active keeps the screen on only for reading pages.
     */
    protected boolean isReadingPage() {
        return true;
    }

    protected void setAnimationEnabled(boolean animated) {
        pageAnimator.setEnabled(animated);
    }

    /** Toolbar and title-bar actions this page offers. */
    protected boolean isActionAllowed(int action) {
        return true;
    }

    protected boolean isFeatureEnabled(int featureId) {
        return isActionAllowed(featureId);
    }

    /**
     * Fills the fresh save bundle in deactive before the listeners add their own state.
     */
    protected void fillSaveBundle(Bundle data) {
    }

    /**
     * Run by the error view's click; it shows loading at once, then loads again.
     */
    protected void retryLoad() {
        showLoading(0, 0);
        initReaderAndNovelData();
    }

    /**
     * Receives the title picked from the "more" list.
     */
    protected void onChapterBuyClicked(String globalId) {
    }

    /** Items of the "more" list: {String[] titles, Bitmap[] flags}. */
    protected Object[] buildListItems(String[] texts) {
        // No flags: a Bitmap array of nulls as long as the titles. With the empty titles that
        // showMoreList passes in, no dialog opens unless an override returns titles.
        return new Object[] {texts, new Bitmap[texts.length]};
    }

    public void onBookChanged(Bundle data, Object bindData) {
        // Replaces bookInfo and the position fields and drops the cached chapter bundles. The
        // reader itself is kept and asked to clear its cache (action 34, ClearCache).
        readBook(data);
        savedBundles.clear();
        if (reader != null) {
            Bundle clear = new Bundle();
            clear.putBoolean("ClearCache", true);
            reader.doAction(34, clear, null);
        }
        if (titleBar != null) {
            titleBar.updateTitle(0, bookInfo.bookId, bookInfo.bookName, bookInfo.getCurSerialId());
        }
    }

    /** The page is opened again with new parameters: another book, or another chapter/page of this one. */
    public void onEnter(Bundle bundle, Object param) {
        // A null bundle is ignored.
        if (bundle == null) {
            return;
        }
        // A different id, or no book yet, switches books. The same book with a positive, different
        // chapter jumps there and reloads. The same chapter, or chapter 0, does nothing.
        if (bookInfo == null || !TextUtils.equals(bookInfo.bookId, bundle.getString("book_id"))) {
            onBookChanged(bundle, param);
        } else if (bundle.getInt("book_serial_id") > 0 && bundle.getInt("book_serial_id") != bookInfo.getCurSerialId()) {
            bookInfo.setCurSerialId(bundle.getInt("book_serial_id"));
            // Taken from the new bundle, so a bundle without a word position clears
            // useSavedPosition.
            useSavedPosition = bundle.containsKey("book_serial_words_num");
            savedPosition = bundle.getInt("book_serial_words_num");
            reloadContent();
        }
    }

    public void updateParams(Bundle bundle, Object param) {
        // The base class takes the parameters first, then the page reacts to them.
        super.updateParams(bundle, param);
        onEnter(bundle, param);
    }

    // ---- life cycle ----

    public void onShow() {
        isShown = true;
    }

    public void active() {
        // Order: screen lock, layout bounds, reader layout, animation, listener state restore and
        // onPageShown, auto-read resume (16), then onShow.
        super.active();
        isShown = true;
        setKeepScreenOn(isReadingPage());
        pageBounds = getNovelContext().displayInfo.getContentBounds();
        onPrepareLayout();
        setAnimationEnabled(true);
        for (PageListener l : pageListeners.values()) {
            if (l instanceof ReaderListener) {
                ((ReaderListener) l).restoreState(savedState);
                ((ReaderListener) l).onPageShown();
            }
        }
        if (autoReader != null && autoReader.isAutoReading()) {
            autoReader.handleAutoReadAction(16, false);
        }
        onShow();
    }

    public void deactive() {
        super.deactive();
        isShown = false;
        if (bookInfo != null) { // leaving the reader ends the reading session: it is stored and uploaded
            NovelDataManager.getInstance().getReadActionManager().flushIfSameBook(bookInfo.bookId);
        }
        // A fresh bundle each time, so keys from an earlier deactive do not survive.
        savedState = new Bundle();
        fillSaveBundle(savedState);
        for (PageListener l : pageListeners.values()) {
            if (l instanceof ReaderListener) {
                ((ReaderListener) l).saveState(savedState);
                ((ReaderListener) l).onPageHidden();
            }
        }
        // 15 pauses and 16 resumes, as in changeLayoutState.
        if (autoReader != null && autoReader.isAutoReading()) {
            autoReader.handleAutoReadAction(15, false);
        }
    }

    public void destroy() {
        // Read-aloud is cancelled, auto-read is stopped (14) and killed, and listeners are
        // dropped. The handler is emptied so a delayed loading view cannot attach after destroy.
        super.destroy();
        destroyed = true;
        if (tts != null && tts.isPlaying()) {
            tts.onTtsCancelled();
        }
        if (autoReader != null) {
            autoReader.handleAutoReadAction(14, false);
            autoReader.kill();
        }
        pageListeners.clear();
        mainHandler.removeCallbacksAndMessages(null);
    }

    public boolean isShowing() {
        return isShown && !destroyed;
    }

    public boolean isPageValid() {
        return !destroyed;
    }

    public boolean canGoBack() {
        // True when back has something to undo; otherwise the title bar's back button closes the
        // page.
        return !closing && (layoutState != 0 || loadingAttached || (tts != null && tts.isPlaying())
                || (autoReader != null && autoReader.isAutoReading()));
    }

    /** Back undoes the top-most state: read-aloud, a menu, auto-read; the loading overlay is left to subclasses. */
    public void back(boolean byUser) {
        if (closing) {
            return;
        }
        // Read-aloud gets the first chance, and its handleCloseRequest returning true ends the
        // back.
        if (tts != null && tts.handleCloseRequest()) {
            return;
        }
        // With a menu open (layoutState 2 or 5), the menu closes below instead, and auto-read
        // resumes through changeLayoutState.
        if (autoReader != null && autoReader.isAutoReading() && layoutState == 0) { // a menu closes first
            autoReader.handleAutoReadAction(14, true);
            return;
        }
        if (layoutState == 2 || layoutState == 5) {
            changeLayoutState(0, false, (byte) 0);
        }
    }

    public void closePage(boolean byUser, boolean anim, int reason, boolean notify) {
        NovelContainer container = getContainer();
        // With no container nothing happens. The finally block clears closing even if back throws.
        if (container != null && !closing) {
            closing = true;
            try {
                container.back(anim);
            } finally {
                closing = false;
            }
        }
    }

    public void exitReader() {
        closePage(false, true, 0, true);
    }

    public void refreshContent() {
        if (reader != null && reader.getView() != null) {
            reader.getView().requestLayout();
            reader.getView().invalidate();
        }
    }

    /** 0 reading, 2 menu, 5 read-aloud menu; pendingState is where back returns to. */
    public void changeLayoutState(int newState, boolean anim, byte type) {
        // Leaving the reading state resets pendingState to 0; moving between menus keeps it. For
        // example, 0 to 2 sets it to 0, and 2 to 5 leaves it at 0.
        pendingState = layoutState == 0 ? 0 : pendingState;
        // Auto-read is signalled only when crossing between reading and a menu: 0 to 2 sends 15, 2
        // to 0 sends 16, and 2 to 5 sends nothing.
        if (autoReader != null && autoReader.isAutoReading() && (layoutState == 0) != (newState == 0)) {
            autoReader.handleAutoReadAction(newState == 0 ? 16 : 15, false); // auto-read waits while a menu shows
        }
        layoutState = newState;
        boolean menu = newState == 2 || newState == 5;
        dialogShown = menu;
        applyingLayout = true;
        if (menuView != null) {
            menuView.setVisibility(menu ? View.VISIBLE : View.GONE);
        }
        applyingLayout = false;
        // The toolbar gets read-aloud as provider only in state 5 (null when it was never created)
        // and null in the other states.
        toolbar.showProvider(newState == 5 ? tts : null);
        setPanelVisible(menu);
        // A menu that opens is refreshed so it shows the current state.
        if (menu) {
            onRefreshUi();
            toolbar.refresh();
        }
    }

    public NovelContextBase getNovelContext() {
        // The shared context kept by the NovelInterfaceImpl singleton.
        return NovelInterfaceImpl.getInstance().sContext;
    }

    public NovelContainer getContainer() {
        return host instanceof NovelContainer ? (NovelContainer) host : null;
    }

    public void getContentRect(Rect rc) {
        rc.set(getLeft(), getTop(), getRight(), getBottom());
    }

    public void applyReadingMode(boolean night) {
        if (reader != null) {
            reader.setNightMode(night);
        }
        // Only the cover's background follows the mode; its text color stays as set in the
        // constructor.
        loadingText.setBackgroundColor(ResourceUtils.getColor(night ? R.color.novel_loading_cover_bg_night : R.color.novel_loading_cover_bg));
        switchSkin();
    }

    boolean isNight() {
        return com.tencent.mtt.browser.setting.manager.SkinManager.getInstance().isNightMode();
    }

    public void switchSkin() {
        super.switchSkin();
        if (titleBar != null) {
            titleBar.switchSkin();
        }
    }

    public int getCurrentWordPosition() {
        // Reader action 7 gives the word position; negative results and a missing reader both give
        // 0.
        return reader != null ? Math.max(0, reader.doAction(7, null, null)) : 0;
    }

    // ---- loading, errors, status ----

    public void setLoadingView(View loading, boolean attach, byte type) {
        if (loading == null) {
            return;
        }
        // The view is added to the page itself, above the root layout. It is removed only when
        // this page is its parent, while both fields change in every case.
        if (attach) {
            if (loading.getParent() == null) {
                addView(loading);
            }
        } else if (loading.getParent() == this) {
            removeView(loading);
        }
        loadingAttached = attach;
        loadingType = type;
    }

    /** type 1 shows the loading view after delayMs (a slow load), type 0 at once. */
    public void showLoading(int type, int delayMs) {
        // type 1 records loading type 5; any other type records 2.
        final byte lt = (byte) (type == 1 ? 5 : 2);
        // Clears an earlier error's retry click, so tapping the loading view does not reload.
        loadingText.setOnClickListener(null);
        loadingText.setText(TextUtils.isEmpty(loadingTip) ? getContext().getString(R.string.novel_loading) : loadingTip);
        Runnable show = new Runnable() {
            public void run() {
                attachContentView(lt);
            }
        };
        // Cancels a pending show first, so only the latest request counts: showLoading(1, 500)
        // followed by hideLoading within 500 ms never shows the view.
        mainHandler.removeCallbacksAndMessages(null);
        // A delay of 0 or less attaches the view at once.
        if (delayMs > 0) {
            mainHandler.postDelayed(show, delayMs);
        } else {
            attachContentView(lt);
        }
    }

    /** Attaches the loading/error view once (setLoadingView of subclasses empties a parent it is re-added from). */
    void attachContentView(byte type) {
        if (contentView.getParent() == null) {
            setLoadingView(contentView, true, type);
        } else {
            // The view already has a parent, so only the flags change.
            loadingAttached = true;
            loadingType = type;
        }
    }

    public void hideLoading(boolean anim) {
        // Also cancels a delayed show that has not run yet.
        mainHandler.removeCallbacksAndMessages(null);
        if (contentView.getParent() == this) {
            setLoadingView(contentView, false, (byte) 0);
        }
    }

    public void showLoadingTip(String tip) {
        loadingTip = tip;
        // The tip is kept, so later showLoading calls reuse it.
        loadingText.setText(TextUtils.isEmpty(tip) ? getContext().getString(R.string.novel_loading) : tip);
    }

    public void setLoadingProgress(int progress) {
        // The progress text replaces any tip, for example "Loading 40%" with the app's loading
        // string.
        loadingText.setText(getContext().getString(R.string.novel_loading) + " " + progress + "%");
    }

    /** A small notice over the reader (e.g. a download started); progress in percent. */
    public void showExtraLoading(boolean show, boolean anim, int progress, boolean cancelable) {
        // -1 hides the toolbar's progress tip.
        toolbar.showProgressTip(show ? progress : -1);
    }

    public void showError(String msg, int iconRes, boolean retry) {
        showErrorPage(retry, msg, iconRes, true, false, null);
    }

    public void showErrorPage(boolean retry, String msg, int iconRes, boolean showIcon, boolean paid, Integer retCode) {
        // Cancels a pending delayed loading show, which would otherwise reset loadingType to 5
        // over the error.
        mainHandler.removeCallbacksAndMessages(null);
        String text = !TextUtils.isEmpty(msg) ? msg
                : getContext().getString(retry ? R.string.novel_load_failed_retry : R.string.novel_load_failed_title);
        loadingText.setText(text);
        // The icon sits above the text; 0 shows none.
        loadingText.setCompoundDrawablesWithIntrinsicBounds(0, showIcon ? iconRes : 0, 0, 0);
        // Without retry, taps on the error view do nothing.
        loadingText.setOnClickListener(retry ? new View.OnClickListener() {
            public void onClick(View v) {
                loadingText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                retryLoad();
            }
        } : null);
        attachContentView((byte) 2);
    }

    public void refreshStatusBar(int serialId) {
        if (bookInfo != null) {
            // A chapter of 0 or less shows the current chapter.
            toolbar.update(serialId > 0 ? serialId : bookInfo.getCurSerialId(), bookInfo.serialNum, false, false);
        }
    }

    public void updateChapterBar(int serialId) {
        toolbar.update(serialId, bookInfo.serialNum, true, false);
        if (titleBar != null) {
            titleBar.updateTitle(0, bookInfo.bookId, bookInfo.bookName, serialId);
        }
    }

    void updatePurchaseView(Bundle chapter) {
        // A null bundle or ChapterType 0 hides the view. For example, {ChapterType 1, ChapterID
        // 12, ChapterName "X", Price 20} shows "X  20", stores 12 for the buy buttons and brings
        // the view above the reader.
        int type = chapter != null ? chapter.getInt("ChapterType") : 0;
        if (type == 0) {
            purchaseView.setVisibility(View.GONE);
            return;
        }
        purchaseView.serialId = chapter.getInt("ChapterID");
        purchaseView.priceText.setText(chapter.getString("ChapterName", "") + "  " + chapter.getInt("Price"));
        purchaseView.setVisibility(View.VISIBLE);
        purchaseView.bringToFront();
    }

    // ---- menu, toolbar, title bar ----

    public boolean isMenuShowing(int entryType) {
        // -1 asks about any menu, 5 about the read-aloud menu, and every other value about menu 2;
        // entryType 0 while in state 5 gives false.
        return entryType == -1 ? layoutState != 0 : entryType == 5 ? layoutState == 5 : layoutState == 2;
    }

    public void showMenu(boolean visible, boolean anim, int entryType, boolean byUser) {
        changeLayoutState(visible ? (entryType == 5 ? 5 : 2) : 0, anim, (byte) 0);
    }

    public void turnPage(boolean forward, boolean noAnim) {
        if (reader != null) {
            // Reader action 17 turns forward and 16 turns back.
            reader.doAction(forward ? 17 : 16, null, null);
        }
    }

    /** Title-bar buttons: 70 back, 88 title (chapter list), 104 book circle, 105 more. */
    public void onClick(View v) {
        switch (v.getId()) {
            case 70:
                // With nothing to undo the page closes; otherwise one state is undone.
                if (!canGoBack()) {
                    closePage(true, true, 0, true);
                } else {
                    back(true);
                }
                break;
            case 88:
                onToolbarAction(88);
                break;
            case 104: {
                // Opens native page 30 for the book, marked as opened from the title bar, with the
                // book circle's URL or "".
                NovelContainer container = getContainer();
                if (container != null) {
                    Bundle data = new Bundle();
                    data.putString("book_id", bookInfo.bookId);
                    data.putBoolean("book_quan_from_titlebar", true);
                    com.tencent.mtt.external.novel.base.MTT.QuanInfo quan = NovelDataManager.getInstance().getQuanInfo(bookInfo.bookId);
                    data.putString("book_quan_post_info_url", quan != null ? quan.sQuanUrl : "");
                    container.openNativePage(30, data, true, bookInfo);
                }
                break;
            }
            case 105:
                showMoreList();
                break;
            default:
                break;
        }
    }

    void showMoreList() {
        Object[] items = buildListItems(new String[0]);
        final String[] titles = (String[]) items[0];
        if (titles.length == 0) {
            return;
        }
        new AlertDialog.Builder(getContext()).setItems(titles, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                onChapterBuyClicked(titles[which]);
            }
        }).show();
    }

    /** Toolbar actions: 75/76 previous/next chapter, 72 download, 94 source site (subclasses), 88 chapter list,
     * 80 auto-read, 83/84 auto-read slower/faster, 81 read aloud, 82 night mode. */
    public void onToolbarAction(int type) {
        switch (type) {
            case 88: {
                NovelContainer container = getContainer();
                if (container != null) {
                    Bundle data = new Bundle();
                    data.putString("book_id", bookInfo.bookId);
                    data.putInt("book_serial_id", bookInfo.getCurSerialId());
                    data.putInt("book_file_type", fileType);
                    data.putString("book_title", bookInfo.bookName);
                    data.putInt("book_import_src_cp_id", bookInfo.bookType);
                    // Opens native page 25 (the chapter list) at the current chapter.
                    container.openNativePage(25, data, true, bookInfo);
                }
                break;
            }
            case 80:
                // The menu is closed before the toggle, so changeLayoutState acts on auto-read as
                // it was before the toggle.
                changeLayoutState(0, true, (byte) 0);
                toggleAutoRead();
                // These returns skip the menu close at the end.
                return;
            case 83:
            case 84: // slower / faster: the new speed applies when the menu closes
                if (autoReader != null) {
                    autoReader.adjustAutoSpeed(type == 84);
                    // Refreshed so the menu shows the new speed.
                    toolbar.refresh();
                }
                return;
            case 81:
                startPlaying();
                return;
            case 82: {
                com.tencent.mtt.browser.setting.manager.SkinManager skin = com.tencent.mtt.browser.setting.manager.SkinManager.getInstance();
                // Flips the global night mode, then applies it to the reader, the loading cover
                // and the skin.
                skin.setNightMode(!skin.isNightMode());
                applyReadingMode(skin.isNightMode());
                break;
            }
            default:
                break;
        }
        // Other actions close menu 2 afterwards; the read-aloud menu (5) stays open.
        if (layoutState == 2) {
            changeLayoutState(0, true, (byte) 0);
        }
    }

    // ---- auto-read ----

    void toggleAutoRead() {
        // Without a reader nothing happens. The controller is created once and reused.
        if (reader == null) {
            return;
        }
        if (autoReader == null) {
            autoReader = new NovelAutoReadController(reader, this);
        }
        if (autoReader.isAutoReading()) {
            // 14 stops a running auto-read; otherwise, after the type is set and the speed
            // reloaded, 13 starts one.
            autoReader.handleAutoReadAction(14, true);
        } else {
            // the text reader flips its own pages (type 1); other pages turn timed pages with the pointer (type 0)
            com.tencent.mtt.browser.setting.manager.SettingManager.getInstance().setAutoReadType(isAutoPageEnabled() ? 0 : 1);
            autoReader.reloadAutoSpeed();
            autoReader.handleAutoReadAction(13, true);
        }
    }

    /** The auto-read pointer: a line moving down the page over one period (1 move, 2 reset, 3 start). */
    public void onPointerAction(int action, float factor, int count) {
        switch (action) {
            case 3:
                pointerView.setVisibility(View.VISIBLE);
                pointerView.setTranslationY(0);
                break;
            case 1:
                // The factor is capped at 1 and scaled to the height minus the line: with a height
                // of 1003 px, a factor of 0.5 gives 500 px.
                pointerView.setTranslationY(Math.min(1f, factor) * Math.max(0, rootLayout.getHeight() - 3));
                break;
            case 2:
                pointerView.setTranslationY(0);
                // The pointer stays visible after a reset only while auto-read continues.
                if (autoReader == null || !autoReader.isAutoReading()) {
                    pointerView.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }

    // ---- read aloud ----

    NovelTtsController getTts() {
        // Created once per page and registered as a listener keyed by itself, so active, deactive
        // and callbackAction reach it; then attached to this page.
        if (tts == null) {
            tts = new NovelTtsController();
            pageListeners.put(tts, tts);
            tts.onReaderAttached(this);
        }
        return tts;
    }

    /** Why read-aloud cannot run on this page, or null. */
    public String getTtsBlockReason(NVTTSControllerBase controller) {
        // Only text pages (type 1) can read aloud.
        if (getPageType() != 1) {
            return getContext().getString(R.string.novel_tts_unsupported_format);
        }
        // Until the reader exists and is ready, the loading string is given as the reason.
        if (reader == null || !readerReady) {
            return getContext().getString(R.string.novel_loading);
        }
        return null;
    }

    public void startPlaying() {
        // Does nothing without a reader or while read-aloud is already playing.
        if (reader != null && (tts == null || !tts.isPlaying())) {
            if (autoReader != null && autoReader.isAutoReading()) {
                autoReader.handleAutoReadAction(14, false); // read-aloud turns the pages itself
            }
            // The menu closes before playback starts.
            changeLayoutState(0, false, (byte) 0);
            getTts().onClick(this);
        }
    }

    /**
     * Refreshes the toolbar so it shows the new playing state.
     */
    public void startPlayingAndRefresh() {
        startPlaying();
        toolbar.refresh();
    }

    public void stopPlaying() {
        // Only a playing controller is asked to stop; its result is not used.
        if (tts != null && tts.isPlaying()) {
            tts.handleCloseRequest();
        }
    }

    public void stopPlayingAndRefresh() {
        stopPlaying();
        toolbar.refresh();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (tts != null && tts.isPlaying()) {
            if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
                // While playing, the menu key's down event is consumed, and its up event returns
                // handleMenuKey's result.
                return event.getAction() != KeyEvent.ACTION_UP || tts.handleMenuKey();
            }
            // Only 2 consumes the key; 3 and 4 (a volume key while playing) go on to the default
            // handling.
            if (tts.handleKeyEvent(event) == 2) {
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While playing, only ACTION_UP is offered to read-aloud (value 0, type 2); returning true
        // intercepts it from the reader.
        if (tts != null && tts.isPlaying() && ev.getAction() == MotionEvent.ACTION_UP) {
            return tts.handleReaderInput(ev.getAction(), 0, 2);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // VISIBLE resumes read-aloud, INVISIBLE and GONE pause it; other listeners are not told.
        super.onWindowVisibilityChanged(visibility);
        if (tts != null) {
            if (visibility == View.VISIBLE) {
                tts.onActivityResume();
            } else {
                tts.onActivityPause();
            }
        }
    }

    /** The page's turn animation; the reader turns its pages without one, so there is nothing to switch. */
    public static class PageAnimator {
        /**
         * A no-op, called by setAnimationEnabled.
         */
        public void setEnabled(boolean enabled) {
        }
    }

    /** Shown over a paid chapter: its price and the buy buttons, which go to the page's PurchaseListener. */
    public class PurchaseView extends LinearLayout implements View.OnClickListener {
        public final TextView priceText;
        int serialId;

        PurchaseView(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setBackgroundColor(ResourceUtils.getColor(R.color.novel_purchase_bg));
            // A padding of 12 dp converted to pixels, for example 24 px at density 2.
            int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
            setPadding(pad, pad, pad, pad);
            priceText = new TextView(context);
            addView(priceText);
            LinearLayout buttons = new LinearLayout(context);
            // Index 0 is an empty placeholder, so tags 1 to 3 index the labels directly; no "0"
            // button is built.
            String[] labels = {"", getContext().getString(R.string.novel_pay_button_text),
                    getContext().getString(R.string.novel_purchase_batch), getContext().getString(R.string.novel_purchase_whole_book)};
            for (int tag = 1; tag <= 3; tag++) {
                Button b = new Button(context);
                b.setText(labels[tag]);
                b.setTag(String.valueOf(tag));
                b.setOnClickListener(this);
                // Width 0 with weight 1 gives the three buttons equal widths.
                buttons.addView(b, new LinearLayout.LayoutParams(0, -2, 1));
            }
            addView(buttons);
        }

        public void onClick(View v) {
            // Clicks are forwarded only when the page class implements PurchaseListener, with the
            // chapter set by the last updatePurchaseView; otherwise they are ignored.
            if (ContentPageBase.this instanceof PurchaseListener) {
                Bundle data = new Bundle();
                data.putString("ViewTag", (String) v.getTag());
                data.putInt("SerialId", serialId);
                ((PurchaseListener) ContentPageBase.this).onPurchaseClick(data);
            }
        }
    }
}
