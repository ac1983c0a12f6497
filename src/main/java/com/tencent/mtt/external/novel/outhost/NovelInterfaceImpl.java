/*
 * Serves as the singleton entry point through which the host reaches the novel module. Its private
 * constructor builds the NovelContextImpl kept as sContext, which NovelHostImpl also reads.
 * Local-file requests go through findLocalBook, which classifies a file and matches it against the
 * shelf list; openLocalNovel then builds a shelf URL and either starts MainActivity with it or
 * loads it in the current engine. Window, snapshot and recovery calls read the per-window bundles
 * and maps held by NovelSnapshotManager. The temp cleanup deletes caches of numeric book folders
 * that are not offline books, and the JS bridge methods reuse one lazily made NovelJsExtension.
 */
package com.tencent.mtt.external.novel.outhost;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.common.utils.StringUtils;
import com.tencent.common.utils.UrlUtils;
import com.tencent.mtt.MainActivity;
import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.base.functionwindow.FunctionWindowPage;
import com.tencent.mtt.base.functionwindow.WindowParams;
import com.tencent.mtt.base.res.QbResources;
import com.tencent.mtt.base.ui.QbToast;
import com.tencent.mtt.browser.engine.BrowserEngine;
import com.tencent.mtt.browser.engine.BrowserEngineManager;
import com.tencent.mtt.browser.engine.NativeEngine;
import com.tencent.mtt.browser.window.QbWindow;
import com.tencent.mtt.browser.window.WindowManager;
import com.tencent.mtt.external.res.ExternalRes;
import com.tencent.mtt.external.novel.base.model.FileTypeUtils;
import com.tencent.mtt.external.novel.base.info.OfflineBookInfo;
import com.tencent.mtt.external.novel.base.data.BookFileUtils;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.base.outhost.NovelInterfaceAbstract;
import com.tencent.mtt.external.novel.engine.NovelBookManager;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.engine.NovelJsExtension;
import com.tencent.mtt.external.novel.engine.NovelOfflineManager;
import com.tencent.mtt.external.novel.engine.NovelSnapshotManager;
import com.tencent.mtt.external.novel.inhost.HostDelegate;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.shelf.NovelContainer;
import com.tencent.mtt.external.novel.shelf.NovelPayChapterSelector;
import com.tencent.mtt.external.novel.shelf.ToolbarSnapshotHelper;
import com.tencent.mtt.external.reader.thirdcall.ThirdCallFileReaderActivity;
import com.tencent.smtt.export.internal.interfaces.IX5WebView;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

public class NovelInterfaceImpl extends NovelInterfaceAbstract {
	private static NovelInterfaceImpl sInstance = null;

	
	private NovelInterfaceImpl() {
		sContext = new NovelContextImpl(this);
	}
	
	public static NovelInterfaceImpl getInstance() {
		if (sInstance == null) {
			// The lock is taken only while no instance exists, and the second check stops a second
			// constructor run, which would also build a second context.
			synchronized (NovelInterfaceImpl.class) {
				if (sInstance == null)
					sInstance = new NovelInterfaceImpl();
			}
		}
		return sInstance;
	}
	
	@Override
	protected NovelContainerBase createNovelPage(Activity activity) {
		return new NovelContainer(activity, 1);
	}
	
	@Override
	protected HostDelegate createHostDelegate() {
		return new NovelHostImpl(); 
	}
	
	/**
	 * 在书架书籍列表中查找对应的本地书籍
	 */
	int findLocalBook(String filePath, NovelInfo[] result) {
		// Returns 0 when the size can't be read, is zero, or the extension is unsupported; 2 for a
		// supported file; 3 when it is also larger than 102400 bytes and its name has a Chinese
		// character; 1 when a shelf entry matches. For example, a 200 KB supported file with a
		// Chinese name that is not on the shelf gives 3.
		int bookType = 0;
		// The one-element array receives the size as an out parameter, so both the returned
		// boolean and a size above zero are needed.
		long[] fs = {0};
		if (BookFileUtils.getFileSize(filePath, fs) && fs[0] > 0) {
			String extension = FileTypeUtils.getExtension(filePath);			
			if (FileTypeUtils.isSupportedType(extension)) {
				bookType = 2;
				// 100 * 1024 is 102400, so a file of exactly that size stays type 2.
				if (StringUtils.haveChineseChar(new File(filePath).getName())
						&& fs[0] > 100 * 1024) {
					bookType = 3;
				}
				// The shouldReload flag is cleared only when the current engine is a NativeEngine;
				// the shelf list is read in either case.
				if (NovelDataManager.getInstance().shouldReload
						&& BrowserEngineManager.getInstance().getCurrentEngine() instanceof NativeEngine) {							
					NovelDataManager.getInstance().shouldReload = false;
				}
				ArrayList<NovelInfo> shelfList = NovelDataManager.getInstance().getBookList();
				for (NovelInfo info : shelfList) {
					// Only shelf entries of bookType 0 are compared, by path ignoring case, and
					// the first match sets 1, replacing 2 or 3. The entry is stored only when
					// result is non-null and not empty, so checkLocalNovel gets just the type.
					if (info.bookType == 0 && StringUtils.isStringEqualsIgnoreCase(info.filePath, filePath)) {
						if (result != null && result.length >= 1) {
							result[0] = info;
						}
						bookType = 1;
						break;
					}
				}
			}
		}
		return bookType;
	}
	
	@Override
	public int checkLocalNovel(String filePath) {
		return findLocalBook(filePath, null);
	}
	
	/**
	 * 请求书架数据
	 */
	@Override
	public void requestNovelShelfData(int mode) {
		NovelDataManager.getInstance().requestNovelShelfData(mode);
	}
	
	@Override
	public void openLocalNovel(String filePath) {
		// This URL is used only when a book with both an id and a name is found; otherwise the
		// method returns without opening anything.
		String newUrl = "qb://ext/novel/shelf?ch=001308";
		NovelInfo[] infoList = {null};
		int ret = findLocalBook(filePath, infoList);
		if (ret != 0) {
			NovelInfo info = infoList[0];
			// For types 2 and 3, infoList[0] is still null, so the book is looked up by path
			// through the context's book finder, and the toast naming it shows only when it is
			// found. Type 1 uses the matched shelf entry directly.
			if (ret > 1) {
				info = sContext.getBookFinder().findBook(filePath);
				if (info != null) {
					QbToast.show(QbResources.getFormattedString(ExternalRes.bookOpenHint, info.bookName), 0);
				}
			}
			if (info != null && !TextUtils.isEmpty(info.bookId) && !TextUtils.isEmpty(info.bookName)) {
				newUrl = UrlUtils.addParamsToUrl(newUrl, "openBook=" + info.bookId);
				// The timestamp makes the URL differ on each call, even for the same book id.
				newUrl = UrlUtils.addParamsToUrl(newUrl, "ts=" + System.currentTimeMillis());
				Activity activity = FunctionWindowManager.getInstance().getTopActivity();
				BrowserEngine engine = BrowserEngineManager.getInstance().getCurrentEngine();
				// When the engine is a NativeEngine or the top activity is not MainActivity, the
				// URL is sent by intent to MainActivity, and nothing happens if there is no top
				// activity. Otherwise it is loaded in the current engine.
				if (engine instanceof NativeEngine || !(activity instanceof MainActivity)) {
					if (activity != null) {
						
						boolean fromFileReader = false;
						if (activity instanceof ThirdCallFileReaderActivity) {
							fromFileReader = true;
						}

						Uri uri = Uri.parse(newUrl);
						Intent intent = new Intent("com.tencent.QQBrowser.action.VIEW_IN_CURRENT", uri);
						intent.setClass(activity, MainActivity.class);
				        intent.putExtra("internal_back", false);
				        //接入其它业务的时候在此加入fromWhere
				        intent.putExtra("fromWhere", fromFileReader ? (byte)9 : 
				       									(byte)44);
				        activity.startActivity(intent);
					}
				} else {
					engine.loadUrl(newUrl, (byte)-1, 33);
				}
			}
		}
	}
	
	/************************** for Window ****************************/	
	@Override
	public Map<Integer, String> getWindowToNovelID() {
		return NovelSnapshotManager.getInstance().windowToNovelId;
	}
	
	@Override
	public void snapShotNovelWindow(int windowId, Bitmap bmp, boolean noExtraInfo, int w, int h) {
		NovelSnapshotManager.getInstance().drawSnapShot(windowId, bmp, noExtraInfo, w, h);
	}
	
	@Override
	public boolean switchToNovel(int windowId) {
		boolean ret = false;
		Bundle wBundle = NovelSnapshotManager.getInstance().windowBundles.get(windowId);
		// The flag is set on the window's stored bundle before the content page opens. The method
		// returns true only when mActiviInterface is set, though the flag is written either way.
		wBundle.putBoolean("book_content_from_multi", true);
		if (mActiviInterface != null) {
			mActiviInterface.openContentPage(wBundle);
			ret = true;
		}
		return ret;
	}
	
	@Override
	public boolean getBookReaded(String wupUrl, int bookId) {
		return NovelDataManager.getInstance().isBookReaded(wupUrl, bookId);
	}
	
	@Override
	public void cancelRecover() {
		// Acts only on the current window, and only if NovelSnapshotManager tracks it; the
		// bundle's unexpected-shutdown flag is then set to false. Without a WindowManager
		// instance, nothing changes.
		if (WindowManager.hasInstance()) {
			QbWindow currentWindow = WindowManager.getInstance().getCurrentWindow();
			if (currentWindow != null) {
				final int windowId = currentWindow.getWindowId();
				NovelSnapshotManager winManager = NovelSnapshotManager.getInstance();
				if (winManager.containsWindow(windowId)) {
					Bundle windowBundle = winManager.windowBundles.get(windowId);
					windowBundle.putBoolean("book_unexpected_shutdown", false);
				}
			}
		}
	}
	
	
	@Override
	public void clearTmpFiles() {
		// The temp dir is cleared first and then listed again, so only entries still present
		// afterwards are checked for book caches to delete.
		sContext.fileManager.clearTmpDir();
		File tempDir = sContext.fileManager.getTmpDir();
		if (tempDir != null) {
			final HashSet<String> bookIds = new HashSet<String>();
			ArrayList<OfflineBookInfo> offlineBooks = NovelOfflineManager.getInstance().getOfflineBooks();
			for (OfflineBookInfo info : offlineBooks) {
				bookIds.add(info.bookId);
			}
			String[] nonCachingBids = tempDir.list(new FilenameFilter() {				
				@Override
				public boolean accept(File dir, String filename) {
					// String.matches must cover the whole name, so "12345" is accepted and "12a"
					// is not. The entry must also be a directory whose name is not an offline book
					// id.
					if (!bookIds.contains(filename) && filename.matches("\\d+") && (new File(dir, filename)).isDirectory()) {
						return true;
					}
					return false;
				}
			});
			// File.list returns null when the path is not a directory or cannot be read, in which
			// case nothing is deleted.
			if (nonCachingBids != null) {
				for (String b : nonCachingBids) {
					NovelBookManager.getInstance().deleteBookCache(b, false);
				}
			}
		}
	}
	
	/************************** JS ***************************/
	public NovelJsExtension mNovelJsExtion = null;
	public int jsEx_ReqBrowser(String cmd , String dstUrl, String postData, IX5WebView ix5, int queryID)
	{
		// All three JS bridge methods share this one extension and rebind it to the calling web
		// view and query id before each call, so it always answers the latest caller. This method
		// always returns 0.
		if (null == mNovelJsExtion)
			mNovelJsExtion = new NovelJsExtension();
		mNovelJsExtion.setJsClient(ix5, queryID);
		mNovelJsExtion.ReqBrowser(cmd , dstUrl, postData);
		return 0;
	}

	public void jsEx_LoginSuccess(IX5WebView ix5, int queryID)
	{
		if (null == mNovelJsExtion)
			mNovelJsExtion = new NovelJsExtension();
		mNovelJsExtion.setJsClient(ix5, queryID);
		mNovelJsExtion.onLoginSuccess();
	}
	
	public void jsEx_LoginFailed(int code, String msg, IX5WebView ix5, int queryID)
	{
		if (null == mNovelJsExtion)
			mNovelJsExtion = new NovelJsExtension();
		mNovelJsExtion.setJsClient(ix5, queryID);
		mNovelJsExtion.onLoginFailed(code, msg);
	}

	
	// 获取快照使用
	@Override
	public void getTitleBarSnapshot(Bitmap bmp, Rect rect, int windowId) {
		// Drawing is skipped when the bundle map is null; otherwise the bundle stored for the
		// window is passed to the preview drawer.
		if (NovelSnapshotManager.getInstance().windowBundles != null) {
			Bundle bundle = NovelSnapshotManager.getInstance().windowBundles.get(windowId);
			NovelSnapshotManager.getInstance().drawNovelPreview(bundle, bmp, rect);
		}
	}
	
	@Override
	public void getToolbarSnapshot(Bitmap bmp, Rect rect, int windowId) {
		// Same lookup as the title bar snapshot, but the bundle is drawn by ToolbarSnapshotHelper.
		if (NovelSnapshotManager.getInstance().windowBundles != null) {
			Bundle bundle = NovelSnapshotManager.getInstance().windowBundles.get(windowId);
			ToolbarSnapshotHelper.drawSnapshot(bundle, bmp, rect);
		}
	}

	@Override
	public Map<Integer, String> getWindowToNovelTitle() {
		return NovelSnapshotManager.getInstance().windowToNovelTitle;
	}
	
	@Override
	public boolean isNovelWindow(int windowId) {
		return NovelSnapshotManager.getInstance().containsWindow(windowId);
	}
	
	@Override
	public void startNovelContentActivityAtOnce(int windowId) {
		NovelSnapshotManager.getInstance().startNovelContentActivity(windowId);
	} 

	@Override
	public FunctionWindowPage createNovelPayChapterSelector(Context activity, WindowParams w)
	{
		// The selector page is given this module's shared context.
		return new NovelPayChapterSelector(activity, w, sContext);
	}
}
