/*
 * Looks up snapshots in snapshotCache by window id plus the night-mode and landscape flags. On a
 * miss it rebuilds the chapter from windowBundles, either from text saved in the bundle or by
 * fetching the chapter from NovelDataManager. renderReaderSnapshot then lays out an offscreen
 * reader, loads the content and draws one page into an RGB_565 bitmap. getSnapShot returns that
 * bitmap, while drawSnapShot scales it into the caller's bitmap through drawScaledBitmap; both
 * cache the new bitmap and report it through onSnapshotCreated. navigateNovel and
 * openNovelContentPage prefer an existing NovelContainer and otherwise open a URL or a new
 * container.
 */
package com.tencent.mtt.external.novel.engine;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.MainActivity;
import com.tencent.mtt.base.utils.DeviceUtils;
import com.tencent.mtt.browser.bar.view.BarConstants;
import com.tencent.mtt.browser.setting.manager.SkinManager;
import com.tencent.mtt.browser.window.BrowserWindow;
import com.tencent.mtt.browser.window.BrowserWindowManager;
import com.tencent.mtt.browser.window.UrlParams;
import com.tencent.mtt.external.novel.base.core.NovelBookUtils;
import com.tencent.mtt.external.novel.base.manager.NovelManagerBase;
import com.tencent.mtt.external.novel.base.manager.ReaderFactory;
import com.tencent.mtt.external.novel.base.ui.NovelCpInfo;
import com.tencent.mtt.external.novel.inhost.NovelActivityInterface;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.novel.shelf.ContentTitleBar;
import com.tencent.mtt.external.novel.shelf.NovelContainer;
import com.tencent.mtt.external.novel.shelf.NovelContentView;
import com.tencent.mtt.external.reader.IReader;

/**
 * Renders and caches reader page snapshots per browser window id, draws them scaled, and routes novel
 * navigation to the current novel page or to a URL.
 */
@SuppressLint("UseSparseArrays")
public class NovelSnapshotManager extends NovelManagerBase {

    private static NovelSnapshotManager sInstance = null;

    public static synchronized NovelSnapshotManager getInstance() {
        if (sInstance == null) {
            sInstance = new NovelSnapshotManager();
            // host is set only when the instance is first created, before any caller can reach the
            // render path that needs it.
            sInstance.host = NovelInterfaceImpl.getInstance().sContext;
        }
        return sInstance;
    }

    public Bitmap getSnapShot(int windowId, boolean isLandscape, boolean createIfMissing) {

        LogUtils.t("NovelManager/jdoe", "getNovelSnapShot begin");

        if (windowId < 0) {
            return null;
        }

        Bitmap snapshot = null;

        boolean isNight = SkinManager.getInstance().isNightMode();
        // Key is id followed by both flags, e.g. window 12, night, landscape gives "12truetrue".
        // Day and night snapshots therefore never share an entry.
        String key = "" + windowId + isNight + isLandscape;
        // A cache hit returns at once whatever createIfMissing says, so that flag only matters on
        // a miss.
        if (this.snapshotCache.containsKey(key)) {
            snapshot = this.snapshotCache.get(key);
            return snapshot;
        }

        // Called with false, this is a pure lookup that never renders.
        if (!createIfMissing) {
            return null;
        }

        Bundle bundle = windowBundles.get(windowId);
        LogUtils.t("NovelManager/jdoe", "getNovelSnapShot reader begin. bundle=" + bundle);
        if (bundle == null) {
            return null;
        }
        // Bundle.getBoolean gives false for a missing key, so a bundle without the flag takes the
        // fetch path.
        Boolean bundleSaved = bundle.getBoolean("book_bundle_save");
        String cpBookId = bundle.getString("book_id");

        com.tencent.mtt.external.novel.base.model.ChapterInfo info = null;
        // When the bundle holds no saved text, the chapter is fetched by serial id. bookId is then
        // set on the result because renderReaderSnapshot looks the book up by info.bookId.
        if (bundleSaved == false) {
            com.tencent.mtt.external.novel.inhost.base.NovelBookInfo bookInfo = new com.tencent.mtt.external.novel.inhost.base.NovelBookInfo();
            bookInfo.bookId = cpBookId;
            info = NovelDataManager.getInstance().getChapterInfo(bundle.getInt("book_serial_id"), bookInfo, false,
                    0, "", 110, 0, false, false, false, null);
            if (info != null) {
                info.bookId = cpBookId;
            }
        } else {
            // Reads the same Content, ChapterID, Title and ChapterName keys that
            // renderReaderSnapshot writes into the bundle on its non-cached path.
            info = new com.tencent.mtt.external.novel.base.model.ChapterInfo();
            info.content = bundle.getString("Content");
            info.chapterId = bundle.getInt("ChapterID");
            info.bookTitle = bundle.getString("Title");
            info.chapterName = bundle.getString("ChapterName");
            info.bookId = cpBookId;
        }

        if (info != null) {
        	snapshot = renderReaderSnapshot(info, bundle, isNight, isLandscape);
        }
        else
        	LogUtils.t("NovelManager", "getNovelSnapShot() info==null");
        // Only successful renders are cached, so a failed render is tried again on the next call.
        if (snapshot != null)
        	snapshotCache.put(key, snapshot);

        LogUtils.t("NovelManager", "getNovelSnapShot() bmp=" + snapshot);
		// Reached on a render failure too, so onSnapshotCreated can receive a null bitmap here,
		// unlike in drawSnapShot.
		onSnapshotCreated(key, snapshot);
        return snapshot;
    }

    private Bitmap renderReaderSnapshot(com.tencent.mtt.external.novel.base.model.ChapterInfo info, Bundle bundle, boolean isNight, boolean isLandscape) {
        int bmpWidth;
        int bmpHeight;
		Bitmap snapshot = null;

        // Sizes come from the device's shorter and longer sides whatever the current rotation, as
        // layoutReader lays the reader out. On a 1080x1920 device, portrait gives width 1080.
        if (!isLandscape) {
            bmpWidth = Math.min(DeviceUtils.getHeight(), DeviceUtils.getWidth());
            bmpHeight = Math.max(DeviceUtils.getHeight(), DeviceUtils.getWidth());
        } else {
            bmpWidth = Math.max(DeviceUtils.getHeight(), DeviceUtils.getWidth());
            bmpHeight = Math.min(DeviceUtils.getHeight(), DeviceUtils.getWidth());
        }
        com.tencent.mtt.external.novel.inhost.base.NovelBookInfo bookInfo = host.getChapterDataSource().getNovelInfo(info.bookId, 2, 0);
        // cached chooses how text reaches the reader: through NovelContentLoader, or by passing
        // the bundle's chapter text to the reader directly.
        boolean cached = NovelBookUtils.getBookSource(info.bookId) == 3 ||  (bookInfo != null && bookInfo.isCached());
		IReader reader = null;
        int height = 0;
        try {
            reader = ReaderFactory.getInstance().createReader(4, null, false);
            if (reader == null) {
                return null;
            }
            // The returned layout height, minus the status bar, becomes the bitmap height further
            // down.
            height = host.getReaderConfig().layoutReader(reader, 0, isLandscape, info.bookId);
            final boolean fCached = cached;
            final com.tencent.mtt.external.novel.inhost.base.NovelBookInfo fBook = bookInfo;
            // For cached books NovelContentLoader gets the first chance at every reader action.
            // Only when it declines, or when the book is not cached, is action 25 answered with a
            // new NovelContentView.
            reader.setListener(new com.tencent.mtt.external.novel.base.reader.ReaderCallbacks.ReaderListener(reader) {

                @Override
                public void callbackAction(int actionID, Object param1, Object param2) {
                    if (fCached && com.tencent.mtt.external.novel.base.reader.NovelContentLoader.handleReaderAction(actionID, param1, param2, fBook, host)) {
                        return;
                    }
                    switch (actionID) {
                        case 25:
                            NovelContentView contentView = new NovelContentView(com.tencent.mtt.ContextHolder.getAppContext(), null);
                            if (mReader != null) {
                                mReader.doAction(35, contentView, null);
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        } catch (Exception e) {
            LogUtils.t("NovelManager", "getReaderSnapShot return null");
            return null;
        }
        host.getReaderConfig().initReader(reader);
        host.getReaderConfig().bindBook(reader, info.bookId);
        // The text size level is 13 plus twice the font size setting, so font level 2 gives level
        // 17.
        reader.doAction(9, com.tencent.mtt.base.res.ResourceUtils.getTextSize(13 + host.settings.getFontSizeLevel() * 2), null);
        if (cached) {
            final int position = bundle.getInt("book_serial_words_num");
            com.tencent.mtt.external.novel.base.reader.NovelContentLoader.loadContent(reader, bookInfo, info.chapterId, position, null, host);
        } else {
            // The reading offset is copied to "Position" before action 7 reads the bundle.
            bundle.putInt("Position", bundle.getInt("book_serial_words_num"));
            reader.doAction(7, bundle, null);
            String content = "";
            if (!TextUtils.isEmpty(info.content)) {
            	final String text = info.content;
            	// Only text up to 500 characters past the reading offset is kept. Example: 3000
            	// characters with offset 1200 keeps the first 1700; text shorter than that is kept
            	// whole.
            	content = text.substring(0, Math.min(text.length(),  bundle.getInt("book_serial_words_num") + 500));
            }
            bundle.putString("Title", info.bookTitle);
            bundle.putInt("ChapterID", info.chapterId);
            bundle.putString("ChapterName", info.chapterName);
            // When book_serial_num is missing, the chapter id stands in as the total chapter
            // count.
            bundle.putInt("TotalChapter", bundle.getInt("book_serial_num", info.chapterId));
            bundle.putString("Content", content);
            reader.doAction(19, bundle, null);
        }
        try {
            // Example: a layout height of 1920 with a 72-pixel status bar gives a 1848-pixel
            // bitmap.
            height = height - host.layoutConfig.getStatusBarHeight();
            // A bitmap cached for the current window is reused when its size still fits
            String key = "" + BrowserWindowManager.getInstance().getCurrentWindow().getWindowId() + isNight + isLandscape;
			if (snapshotCache.containsKey(key)){
				snapshot = snapshotCache.get(key);
				// The entry is removed whether it is reused or not; the caller stores the result
				// under the requested window's key.
				snapshotCache.remove(key);
				if (snapshot == null || snapshot.isRecycled()
						|| snapshot.getWidth() != bmpWidth
						|| snapshot.getHeight() != height) {
					snapshot = null;
				}
			}
			if (snapshot == null) {
                snapshot = Bitmap.createBitmap(bmpWidth, height, Bitmap.Config.RGB_565);
            }
        } catch (Throwable e) {
            LogUtils.t("NovelManager", "getReaderSnapShot oom");
            return null;
        }
        if (snapshot != null) {
            bundle.putFloat("offsetX", 0.0f);
            // The same status bar height that was taken off the bitmap height is passed as the
            // vertical offset for drawing.
            bundle.putFloat("offsetY", host.layoutConfig.getStatusBarHeight());
            reader.doAction(28, bundle, snapshot);
        }
    	return snapshot;
    }

    /**
     * These rects and this paint are shared by every drawScaledBitmap call instead of being
     * allocated per draw.
     */
    private Rect srcRect = new Rect();
    private Rect dstRect = new Rect();
    private Paint paint = new Paint();

    private void drawScaledBitmap(Bitmap bmpSrc, final Bitmap bmpDraw, int bmpWidth, int bmpHeight, boolean isLandscape) {

        // This is how many source rows match the target aspect ratio. Example: a 1080-wide source
        // drawn into 540x800 gives 1080*800/540 = 1600 rows.
        int height = bmpSrc.getWidth() * bmpHeight / bmpWidth;
        int yTop = 0;
        // In portrait, when the crop fits, the top bar rows are skipped. If the target is taller
        // than the source, the skip shrinks: a top bar of 150, source height 1848 and target 1900
        // give 150-1900+1848 = 98.
        if (!isLandscape && height <= bmpSrc.getHeight()) {
            if (bmpHeight > bmpSrc.getHeight()) {
                yTop = Math.max(0, BarConstants.topBarHeight - bmpHeight + bmpSrc.getHeight());
            } else {
                yTop = BarConstants.topBarHeight;
            }
        }
        Canvas cvs = new Canvas(bmpDraw);
        srcRect.set(0, yTop, bmpSrc.getWidth(), height + yTop);
        dstRect.set(0, 0, bmpWidth, bmpHeight);
        cvs.drawBitmap(bmpSrc, srcRect, dstRect, paint);
    }

    /**
     * Unlike getSnapShot, a miss always renders. Nothing is drawn for a negative id, a window
     * without a bundle, or a chapter that cannot be rebuilt.
     */
    public void drawSnapShot(int windowId, Bitmap bmpDraw, boolean isLandscape, int bmpWidth, int bmpHeight) {

        LogUtils.t("NovelManager", "getNovelSnapShot begin");

        if (windowId < 0) {
            return;
        }

        Bitmap snapshot = null;

        boolean isNight = SkinManager.getInstance().isNightMode();
        String key = "" + windowId + isNight + isLandscape;
        // A key mapped to null falls through and is rendered again.
        if (this.snapshotCache.containsKey(key)) {
            snapshot = this.snapshotCache.get(key);
            if (snapshot != null) {
                drawScaledBitmap(snapshot, bmpDraw, bmpWidth, bmpHeight, isLandscape);
                return;
            }
        }

        LogUtils.t("NovelManager", "getNovelSnapShot reader begin key=" + key);
        final Bundle bundle = windowBundles.get(windowId);
        if (bundle == null) {
            return;
        }
        Boolean bundleSaved = bundle.getBoolean("book_bundle_save");
        String cpBookId = bundle.getString("book_id");
        int bookSerialId = bundle.getInt("book_serial_id");

        com.tencent.mtt.external.novel.base.model.ChapterInfo info = null;
        if (bundleSaved == false) {
            com.tencent.mtt.external.novel.inhost.base.NovelBookInfo bookInfo = new com.tencent.mtt.external.novel.inhost.base.NovelBookInfo();
            bookInfo.bookId = cpBookId;
            info = NovelDataManager.getInstance().getChapterInfo(bookSerialId, bookInfo, false, 0, "", 110, 0, false, false, false, null);
            if (info != null) {
                info.bookId = cpBookId;
            } else {
                boolean cached = false;
                if (NovelBookUtils.getBookSource(cpBookId) == 3) {
                    cached = true;
                }
                if (!cached) {
                    bookInfo = NovelDataManager.getInstance().getNovelInfo(cpBookId, 2, 0);
                    cached = bookInfo != null && bookInfo.isCached();
                }
                if (cached) {
                    info = new com.tencent.mtt.external.novel.base.model.ChapterInfo();
                    info.bookId = cpBookId;
                    info.chapterId = bookSerialId;
                    info.bookTitle = bookInfo.bookTitle;
                }
            }
        } else {
            info = new com.tencent.mtt.external.novel.base.model.ChapterInfo();
            info.content = bundle.getString("Content");
            info.chapterId = bundle.getInt("ChapterID");
            info.bookTitle = bundle.getString("Title");
            info.chapterName = bundle.getString("ChapterName");
            info.bookId = cpBookId;
        }

        if (info != null) {
            snapshot =  renderReaderSnapshot(info, bundle, isNight, isLandscape);
            if (snapshot != null) {
				// A snapshot is reported only when the render succeeded.
				snapshotCache.put(key, snapshot);
				onSnapshotCreated(key, snapshot);
                drawScaledBitmap(snapshot, bmpDraw, bmpWidth, bmpHeight, isLandscape);
            }
        }
    }

    public void navigateNovel(int msg, final Bundle bundle, boolean showAnimation) {
        String url;
        int cpId = 0;
        // Without shelf_cp_id, cpId stays 0 when the content provider's URL is looked up.
        if (bundle != null && bundle.containsKey("shelf_cp_id")) {
            cpId = bundle.getInt("shelf_cp_id");
        }

        url = "";
        BrowserWindowManager windowManager = BrowserWindowManager.getInstance();

        if (windowManager != null) {
            com.tencent.mtt.browser.window.BrowserPage page =  windowManager.getCurrentWindow().getCurrentPage();
            // An open NovelContainer handles every message itself, so none of the URL building
            // below runs.
            if (page instanceof NovelContainer) {
                ((com.tencent.mtt.external.novel.base.ui.NovelPageBase)page).navigate(msg, bundle, showAnimation);
                return;
            }
            switch (msg) {
                case 22:
                    url = NovelCpInfo.getCpInfo(host, cpId).url;
                    // The bundle is appended as a query string after the content provider's base
                    // URL.
                    url += ("?" + com.tencent.mtt.external.novel.inhost.base.NovelUrlUtils.toQueryString(bundle));
                    break;
                case 25:
                    url = "qb://ext/novel/chapterlist?" + com.tencent.mtt.external.novel.inhost.base.NovelUrlUtils.toQueryString(bundle);
                    break;
                case 20:
                // Messages 20 and 21 load the content URL into a new NovelContainer on the main
                // activity and return without going through UrlParams.
                case 21:
                    url = "qb://ext/novel/content?" + com.tencent.mtt.external.novel.inhost.base.NovelUrlUtils.toQueryString(bundle);
                    MainActivity activity = com.tencent.mtt.base.functionwindow.FunctionWindowManager.getInstance().getMainActivity();
                    NovelContainer container = new NovelContainer(activity, 1);
                    container.window = activity.getWindow();
                    container.loadUrl(url);
                    return;
                default:
                    url = "";
                    break;
            }
            // Messages other than 22, 25, 20 and 21 reach here with an empty URL.
            new UrlParams(url).setOpenType((byte) 10).setFromWhere(1).open();
            return;
        }
    }

    @Override
    public void onNovelEvent(String event) {
    }

	public void openNovelContentPage(Bundle bundle) {
		BrowserWindowManager windowManager = BrowserWindowManager.getInstance();
		if (windowManager != null) {
			NovelActivityInterface activityInterface = NovelInterfaceImpl.getInstance().getActivityInterface();
			com.tencent.mtt.external.novel.base.outhost.NovelActivityBase novelActivity = null;
			// Only a NovelActivityImpl counts as a novel activity. When it is one, the navigation
			// happens only if its current page is a NovelContainer; otherwise the call does
			// nothing.
			if (activityInterface instanceof com.tencent.mtt.external.novel.outhost.NovelActivityImpl) {
				novelActivity = (com.tencent.mtt.external.novel.base.outhost.NovelActivityBase) activityInterface;
			}

			LogUtils.t("NovelManager", "openNovelContentPage("+bundle+")");
			if (novelActivity != null) {
				if (novelActivity.currentPage instanceof NovelContainer) {
					novelActivity.currentPage.navigate(21, bundle, true);
				}
			} else {
				BrowserWindow window = windowManager.getCurrentWindow();
				com.tencent.mtt.browser.window.BrowserPage page = window.getCurrentPage();
				com.tencent.mtt.external.novel.base.ui.NovelPageBase novelPage = null;
				if (page instanceof NovelContainer) {
					novelPage = (com.tencent.mtt.external.novel.base.ui.NovelPageBase) page;
				} else {
					// Without a NovelContainer on the current page, a new one is created from the
					// window's context.
					novelPage = new NovelContainer(window.getContext(), 1);
				}
				// Message 21 is sent when a content page already exists, and message 20 otherwise.
				if (novelPage.hasContentPage()) {
					novelPage.navigate(21, bundle, true);
				} else {
					novelPage.navigate(20, bundle, true);
				}
			}
		}
	}

    public void drawNovelPreview(Bundle bundle, Bitmap bmp, Rect rectInfo) {
        int imgWidth  = DeviceUtils.getWidth();
        int imgHeight = com.tencent.mtt.base.res.ResourceUtils.getDimensionPixelSize(com.tencent.mtt.external.R.dimen.novel_title_bar_height);
        // With no bitmap, rectInfo only reports the preview size, the full device width by the
        // title bar height; with a bitmap, rectInfo is left untouched.
        if (bmp == null) {
            rectInfo.set(0, 0, imgWidth, imgHeight);
            return ;
        }
        Canvas canvas = new Canvas(bmp);
        ContentTitleBar titleBar = new ContentTitleBar(com.tencent.mtt.ContextHolder.getAppContext(), true);
        int wSpec = View.MeasureSpec.makeMeasureSpec(imgWidth, View.MeasureSpec.EXACTLY);
        int hSpec = View.MeasureSpec.makeMeasureSpec(imgHeight, View.MeasureSpec.EXACTLY);
        titleBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (bundle != null) {
            titleBar.setSubtitle(bundle.getString("book_from_where"));
            titleBar.updateTitle(bundle.getInt("book_copyright_cp_id"), bundle.getString("book_id"), bundle.getString("book_title"), bundle.getInt("book_serial_id"));
        }
        // The title bar is never attached to a window, so it is measured and laid out here by
        // hand, with exact specs, before it is drawn.
        titleBar.measure(wSpec, hSpec);
        titleBar.layout(0, 0, imgWidth, imgHeight);
        titleBar.draw(canvas);
    }

	public void sendToOutHost(NovelActivityInterface activity, String msg, int cpId) {
		// Messages for any activity other than a NovelActivityImpl are dropped.
		if (activity instanceof com.tencent.mtt.external.novel.outhost.NovelActivityImpl) {
			((com.tencent.mtt.external.novel.base.outhost.NovelActivityBase)activity).handleMessage(msg, cpId);
		}
	}
}
