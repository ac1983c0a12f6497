/*
 * Shows one book's chapter directory in a scrolling list, with a title bar whose right button
 * flips the sort order, and opens a reading page when a chapter is tapped. The constructor runs
 * loadData to resolve the book from bind data or bundle keys, then initViews to build the title
 * bar, list and loading view, then initListData to pull chapters from NovelDataManager, then
 * sortChapters to sort and display them. Data callbacks arriving through onChapterUiEvent and
 * onBookChanged refresh chapterList and post codes to a main-looper handler, which removes the
 * loading view and re-sorts. The adapter's chapter list is only ever set through sortChapters and
 * updateChapters. The active and deactive methods pair system-bar and browser-mode changes.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tencent.common.http.Apn;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.base.page.PageContainer;
import com.tencent.mtt.base.page.title.TitleBarParams;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.base.stat.StatManager;
import com.tencent.mtt.base.stat.UserActionStatManager;
import com.tencent.mtt.base.utils.DeviceUtils;
import com.tencent.mtt.browser.bookmark.action.BookmarkActionHandler;
import com.tencent.mtt.browser.engine.BrowserEngine;
import com.tencent.mtt.browser.window.BrowserModeManager;
import com.tencent.mtt.browser.window.BrowserWindowManager;
import com.tencent.mtt.external.novel.base.MTT.ChapPayInfo;
import com.tencent.mtt.external.novel.base.MTT.GetInfoDataRsp;
import com.tencent.mtt.external.novel.base.MTT.UserBookInfo;
import com.tencent.mtt.external.novel.base.data.ChapterDataSource;
import com.tencent.mtt.external.novel.base.core.ChapterSortComparator;
import com.tencent.mtt.external.novel.base.core.NovelBookUtils;
import com.tencent.mtt.external.novel.base.data.NovelMessage;
import com.tencent.mtt.external.novel.base.data.NovelPayListener;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.base.ui.ChapterAdapterListener;
import com.tencent.mtt.external.novel.base.ui.NovelChapterAdapter;
import com.tencent.mtt.external.novel.base.ui.NovelHostContainer;
import com.tencent.mtt.external.novel.base.ui.NovelPageBase;
import com.tencent.mtt.external.novel.base.ui.NovelStat;
import com.tencent.mtt.external.novel.base.ui.NovelTitleBar;
import com.tencent.mtt.external.novel.base.ui.ProgressDialog;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelChannelUtils;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.res.Colors;
import com.tencent.mtt.external.res.Dimens;
import com.tencent.mtt.external.res.Drawables;
import com.tencent.mtt.external.res.Strings;
import com.tencent.mtt.uifw2.base.ui.editablerecyclerview.EditableRecyclerView;
import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBRelativeLayout;
import com.tencent.mtt.uifw2.base.ui.widget.UIResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class NovelChapterListPage extends NovelPageBase implements BookmarkActionHandler, ChapterDataSource.DataListener,
		NovelPayListener, ChapterAdapterListener.OnChapterClickListener {

	/**
	 * Pixel height of the title bar, read once when the class loads; initViews and onLoadFinished
	 * both size the title bar with it.
	 */
	public static final int titleBarHeight = ResourceUtils.getDimensionPixelSize(Dimens.novel_titlebar_height);

	EditableRecyclerView chapterListView;

	/**
	 * Chapters shown by the adapter; refreshChapterList replaces it with a copy, so sorting it
	 * here does not reorder the data manager's own list.
	 */
	ArrayList<ChapterInfo> chapterList = new ArrayList<ChapterInfo>();

	private NovelTitleBar titleBar;

	/**
	 * Current sort direction; loadData seeds it from the saved preference, where 0 means
	 * ascending, and the sort button toggles it.
	 */
	boolean ascend = true;

	/**
	 * Loading indicator laid over the list while it has no chapters; attachEmptyView and
	 * removeEmptyView add and remove it.
	 */
	private ProgressDialog emptyView = null;

	QBRelativeLayout listContainer = null;

	private NovelInfo bookInfo;

	/**
	 * Read from the "book_file_type" bundle key; 3 makes refreshChapterList keep only payed
	 * chapters, and 0 lets initListData request book info for a remote book with an empty list.
	 */
	private int fileType = 0;
	
	boolean loading = false;
	private ChapterAdapterListener chapterAdapter;
	
	private final int chapterItemHeight = ResourceUtils.getDimensionPixelSize(Dimens.novel_chapter_item_height);
	/**
	 * Edge-drag tracking for onInterceptTouchEvent; touchDownY holds Integer.MAX_VALUE whenever no
	 * edge touch is being tracked.
	 */
	private boolean touchInterceptActive = false;
	private float touchDownY = Integer.MAX_VALUE;
	/**
	 * True when the book was built from bundle keys rather than handed in as a NovelInfo; it
	 * enables swipe and, in onLoadFinished, drops the title bar's top margin.
	 */
	private boolean fromBundle = false;

	/**
	 * Set by active only when it hides a showing system bar, so deactive shows the bar again only
	 * in that case.
	 */
	private boolean pendingBrowserRestore = false;
	/**
	 * Read from "book_chapterlist_from"; 1 selects title bar style 1 and sends
	 * "book_get_novel_info" as true when a chapter is opened.
	 */
	private int chapterListFrom = 0;
	private String fromWhere = "";
	private QBLinearLayout contentLayout;
	private Context context;
	private ChapterListHandler handler;
	

	/**
	 * Order matters: loadData must set bookInfo before initViews reads it for the adapter and
	 * empty tip, and initViews must create listContainer and the adapter before initListData and
	 * sortChapters use them.
	 */
	public NovelChapterListPage(Context context, FrameLayout.LayoutParams lp, PageContainer parent, Bundle bundle, Object bindData) {
		super(context, lp, parent);
		this.context = context;
		handler = new ChapterListHandler(Looper.getMainLooper());
		loadData(bundle, bindData);
		initViews(bundle);
		initListData();
		sortChapters(ascend, true);
	}

	
	
	/**
	 * Rebuilds chapterList from the data manager's chapters for this book. When fileType is 3 or
	 * the book shows all, only chapters marked payed are kept, so of 10 chapters with 3 payed the
	 * list holds those 3; otherwise the whole cloned list is used.
	 */
	private void refreshChapterList() {
		boolean showPayed = fileType == 3 || bookInfo.isShowAll();
		ArrayList<ChapterInfo> allChapters = NovelDataManager.getInstance().getChapters(bookInfo.bookId);
		allChapters = (ArrayList<ChapterInfo>) allChapters.clone();
		if (showPayed) {
			ArrayList<ChapterInfo> payedChapters = new ArrayList<ChapterInfo>();
			for (ChapterInfo info : allChapters) {
				if (info.payed) {
					payedChapters.add(info);
				}
			}
			chapterList = payedChapters;
		} else {
			chapterList = allChapters;
		}
	}
	
	/**
	 * Asks for payed-chapter states only for a non-local book with a positive wxBookId or
	 * wxSerialId, where a null id counts as absent. The reply comes back to onChapterUiEvent as
	 * type 19 with fetch action 304.
	 */
	private void refreshPayedStates() {
		LogUtils.t("NovelChapterListPage", "refreshPayedStates");
		if (!bookInfo.isLocal() && 
				((bookInfo.wxBookId != null && bookInfo.wxBookId > 0) || (bookInfo.wxSerialId != null && bookInfo.wxSerialId > 0))) {
			NovelDataManager.getInstance().requestPayedChapters(bookInfo.bookId, bookInfo.serialNum, 304, bookInfo.userCpId, true);
			LogUtils.t("NovelChapterListPage", "refreshPayedStates requestWXChapsPayedInfos bookId:"+bookInfo.bookId+"|serialNum:"+bookInfo.serialNum);
		} 
	}
	
	/**
	 * Builds a vertical layout with the title bar on top and listContainer below it holding the
	 * recycler view; the page's bottom margin keeps the content above the bottom inset.
	 */
	private void initViews(Bundle bundle) {

		contentLayout = new QBLinearLayout(context);
		contentLayout.setOrientation(QBLinearLayout.VERTICAL);
		contentLayout.setBackgroundIds(UIResources.NO_ID, Colors.novel_content_bg);
		FrameLayout.LayoutParams pageLp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		pageLp.bottomMargin = NovelInterfaceImpl.getInstance().sContext.insets.getBottomInset();
		addView(contentLayout, pageLp);
		TitleBarParams titleParams = new TitleBarParams();
		titleParams.leftButtonId = 100;
		titleParams.iconResId = Drawables.novel_titlebar_icon;
		titleParams.title = ResourceUtils.getString(Strings.novel_chapter_list_title);
		titleParams.rightText = ResourceUtils.getString(Strings.novel_sort_ascend);
		titleParams.rightButtonId = 101;
		titleParams.leftText =  ResourceUtils.getString(Strings.novel_titlebar_left);
		// A non-empty "titlebar_left" bundle value replaces the default left button text; an empty
		// or missing one keeps the default.
		if (bundle.containsKey("titlebar_left")) {
			String titlebarLeftText = bundle.getString("titlebar_left");
			if (!TextUtils.isEmpty(titlebarLeftText)) {
				titleParams.leftText = titlebarLeftText;
			}
		}
		if (chapterListFrom == 1) {
			titleBar = new NovelTitleBar(this, titleParams, 1, getNovelContext());
		} else {
			titleBar = new NovelTitleBar(this, titleParams, 3, getNovelContext());
		}
		if(titleBar.titleView != null) {
			titleBar.titleView.setFocusable(false);
		}
		NovelHostContainer container = (NovelHostContainer) getPage();
		boolean statusBarShown = container.isStatusBarShown();
		// The top margin equals the status bar height only when the host shows the status bar,
		// keeping the title bar from being drawn under it.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleBarHeight);
		lp.topMargin = statusBarShown ?  NovelInterfaceImpl.getInstance().sContext.insets.getStatusBarHeight() : 0;
		contentLayout.addView(titleBar, lp);

		// Weight 1 makes the list container take all height left below the title bar.
		LinearLayout.LayoutParams itemLayoutParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT, 1);
		itemLayoutParams.weight = 1;
		listContainer = new QBRelativeLayout(context);
		
		contentLayout.addView(listContainer, itemLayoutParams);
		chapterListView = new EditableRecyclerView(context, false,false);	
		chapterListView.setEditable(false);
		chapterListView.setStatTag(new NovelStat.NovelStatTag("H35"));	
		// The adapter is built with bookInfo, which is why loadData has to run before this method.
		chapterAdapter = new NovelChapterAdapter(context, chapterListView, bookInfo,NovelInterfaceImpl.getInstance().sContext);
		chapterListView.setAdapter(chapterAdapter);
    	chapterAdapter.setStatId("H36");
		chapterAdapter.setCurrentReadIndex(getCurrentChapterId());	
		chapterAdapter.setChapterClickListener(this);
		listContainer.addView(chapterListView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		// The loading view is only created here; initListData attaches it when the list is empty.
		emptyView = new ProgressDialog(context, getNovelContext());
		emptyView.setEmptyInfo(0, ResourceUtils.getString(Strings.novel_chapters_loading), -1, -1, -1, NovelBookUtils.getEmptyTip(bookInfo.bookId));
	}

	
	/**
	 * Pushes chapterList to the adapter after positioning the list: scroll true moves near the
	 * current chapter, false jumps to the top. The sort button is disabled for zero or one
	 * chapter, where sorting changes nothing.
	 */
	private void updateChapters(boolean scroll) {
		LogUtils.t("NovelChapterListPage", "updateChapters scroll:"+scroll+", size:"+chapterList.size());
		if(scroll) {
			scrollToCurrentChapter();
		} else {
			chapterListView.jumpToPosition(0);
		}
		
		updateTitle();
		chapterAdapter.setChapters(chapterList, NovelInfo.isLocalBook(bookInfo.bookId) || bookInfo.isShowAll());
		chapterAdapter.refresh();
		
		titleBar.sortButton.setEnabled(chapterList.size() <= 1 ? false : true);	
	}

	/**
	 * With no chapters, shows the loading view and starts a load whose result returns through
	 * onChapterUiEvent; with chapters, removes the loading view and any empty state.
	 */
	private void initListData() {	
		LogUtils.t("NovelChapterListPage", "initListData:"+chapterList.size()+","+fileType);
		refreshChapterList();
		String bookId = bookInfo.bookId;
		if (chapterList.size() <= 0) {
			hideEmptyState(listContainer);

			attachEmptyView();
			
			// For a remote book of file type 0, book info is loaded on a minimal NovelInfo
			// carrying id, serial count, title and source cp id, unless payedBooks maps the id to
			// true.
			if (fileType == 0 && !bookInfo.isLocal() ) {
				Map payedBooks = NovelDataManager.getInstance().payedBooks;
				if(!payedBooks.containsKey(bookId) || !(Boolean)payedBooks.get(bookId)) {
					NovelInfo toCreate = new NovelInfo();
					toCreate.bookId = bookId;
					toCreate.serialNum = bookInfo.serialNum;
					toCreate.bookTitle = bookInfo.bookTitle;
					toCreate.importSrcCpId = bookInfo.importSrcCpId;
					NovelDataManager.getInstance().loadBookInfo(toCreate, 0);
				} 
			}
			
			// A local book opened from bundle keys gets its chapters from the chapter data source
			// instead.
			if (fromBundle && bookInfo.isLocal()) {
				NovelInterfaceImpl.getInstance().sContext.getChapterDataSource().load(bookInfo.bookId, "", 9, 4, false, null, 1);
			}
		} else {
			removeEmptyView();
			hideEmptyState(listContainer);
		}
	}
	
	/**
	 * Scrolls the list so the current chapter is near view, and only when the full list is taller
	 * than the space below the status and title bars.
	 */
	private void scrollToCurrentChapter() {
		int totalCount = chapterList.size();
		LogUtils.t("NovelChapterListPage", "caluteCurDistance size:"+totalCount);
		if (totalCount > 0) {
			int firstId = chapterList.get(0).serialId;
			int currentChapterId = getCurrentChapterId();
			// Ascending, the offset is current id minus first id, e.g. first 1 and current 8 give
			// 7; descending it is size minus current id, e.g. 50 chapters and current 8 give 42. A
			// negative offset is clamped to 0 and then nothing moves.
			int offsetCount = ascend ? currentChapterId-firstId : chapterList.size()-currentChapterId;
			offsetCount = Math.max(offsetCount, 0);
			LogUtils.t("NovelChapterListPage", "caluteCurDistance minChapter:"+firstId+", offsetCount:"+offsetCount);
			if (offsetCount > 0) {
				int paddingBottom = ResourceUtils.getDimensionPixelOffset(Dimens.novel_chapter_list_padding_bottom);
				int titleBarHeight = ResourceUtils.getDimensionPixelSize(Dimens.novel_titlebar_height);
				int maxHeight = DeviceUtils.getScreenHeight() - DeviceUtils.getStatusBarHeight() - titleBarHeight;
				// Compares the list's content height, item height times (count - 1) plus bottom
				// padding, with screen height minus status bar and title bar, so a list that fits
				// on screen is left where it is.
				if (maxHeight < chapterItemHeight * (totalCount -1) + paddingBottom) {
					chapterListView.scrollToItemAt(offsetCount,16,chapterItemHeight);		
				}
			}
		}	
	}
	
	private int getCurrentChapterId() {
		
		int index = 0;
		// For these books the read index is a page index. It maps to the chapter whose [startPage,
		// endPage) range holds it, e.g. startPage 20 and endPage 35 with index 27 give that
		// chapter's serialId. If no ranged chapter matches, the raw index is returned.
		if (NovelBookUtils.isWxBook(bookInfo.bookId)) {
			int curIndex = bookInfo.getReadSerialId();
			index = curIndex;
			for (ChapterInfo info : chapterList) {
				if (info.hasRange && info.startPage <= curIndex && curIndex < info.endPage) {
					index = info.serialId;
					break;
				}
			}
		} else {	
			index = bookInfo.getReadSerialId();
		}
		
		return index;
	}
	

	private void updateTitle() {
		if (!NovelInfo.isLocalBook(bookInfo.bookId)) {
			if (bookInfo.bookType == 0) {
				if (!TextUtils.isEmpty(bookInfo.currentChapterName)) {
					String curChapter = ResourceUtils.getString(Strings.novel_current_chapter_prefix)
							+ bookInfo.currentChapterName;
				} else {
					String title = null;
					int chapterCount = chapterList.size();
					if (chapterCount > 0) {
						title = ascend ? chapterList.get(chapterCount - 1).chapterName
								: chapterList.get(0).chapterName;
					} else {
						title = bookInfo.bookTitle;
					}
					String curChapter = ResourceUtils.getString(Strings.novel_current_chapter_prefix)
							+ title;
				}
			} else {
				ResourceUtils.getString(Strings.novel_chapter_list_subtitle);
			}
		}
		
		// The sort button label follows ascend, so it is refreshed on every sort.
		if(ascend) {
			titleBar.sortButton.setText(ResourceUtils.getString(Strings.novel_sort_ascend));
		} else {
			titleBar.sortButton.setText(ResourceUtils.getString(Strings.novel_sort_descend));
		}
	}
	
	
	/**
	 * Removing before adding keeps the view from being added twice, since Android throws when
	 * adding a view that already has a parent; the loading text and tip are reset each time.
	 */
	private void attachEmptyView() {
		if(listContainer != null && emptyView != null) {
			listContainer.removeView(emptyView);
			RelativeLayout.LayoutParams nlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			emptyView.setEmptyInfo(0, ResourceUtils.getString(Strings.novel_chapters_loading), -1, -1, -1, NovelBookUtils.getEmptyTip(bookInfo.bookId));
			listContainer.addView(emptyView, nlp);	
		}
	}
	
	/**
	 * Bound to the main looper, so sorting and view updates from onChapterUiEvent and onBookChanged
	 * always run on the main thread, whatever thread sends the message.
	 */
	class ChapterListHandler extends Handler {
		
		public ChapterListHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// The failure state is shown only when no chapters are listed, so a failed refresh
			// keeps an existing list on screen.
			case 1:
				// loading the chapter directory failed
				removeEmptyView();
				if(chapterList.size() < 1) {
					String empty_note = ResourceUtils.getString(Strings.novel_chapters_load_failed);
					showEmptyState(false, NovelChapterListPage.this, 0,
							listContainer, empty_note, "", Drawables.novel_empty_state_icon, true);
				}
				break;
			// Code 2 re-sorts and scrolls toward the current chapter.
			case 2:
				removeEmptyView();
				sortChapters(ascend, true);
				break;
			// Code 3 smooth-scrolls to the position carried in arg1.
			case 3:
				int position = msg.arg1;
				chapterListView.smoothJumpToPosition(position);
				break;
			// Code 4 re-sorts and jumps back to the top instead of scrolling.
			case 4:
				removeEmptyView();
				sortChapters(ascend, false);
				break;
			default:
				break;
			}		
		}
	}

	/**
	 * Swipe is enabled only for pages opened from bundle keys.
	 */
	public boolean isSwipeEnabled() {
		return fromBundle;
	}

	/**
	 * Reloads book data for a new bundle or bind data, then reapplies title bar height and top
	 * margin and the bottom inset margin before marking the read chapter and re-sorting with
	 * scroll.
	 */
	@Override
	public void onLoadFinished(Bundle bundle, Object bindData) {
		super.onLoadFinished(bundle, bindData);
		loadData(bundle, bindData);
		initListData();	
		LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) titleBar.getLayoutParams();
		lp.height = titleBarHeight;
		lp.topMargin = fromBundle ? 0 :  NovelInterfaceImpl.getInstance().sContext.insets.getStatusBarHeight();
		titleBar.setLayoutParams(lp);
		FrameLayout.LayoutParams lp2 = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
		lp2.bottomMargin = NovelInterfaceImpl.getInstance().sContext.insets.getBottomInset();
		updateViewLayout(contentLayout, lp2);
		if (chapterAdapter != null) {
			chapterAdapter.setCurrentReadIndex(getCurrentChapterId());
			sortChapters(ascend, true);
		}
	}
	

	/**
	 * Routes data-manager replies by type; view work is posted to the main-looper handler rather
	 * than done here.
	 */
	public void onChapterUiEvent(NovelMessage callBack) {
		LogUtils.t("NovelChapterListPage", "callBack.rspType:"+callBack.type);
		
		// Type 6 is a chapter-list result for a book; results for other books are ignored. A
		// failure posts code 1, and a success refreshes the list and re-sorts.
		if (callBack.type == 6) {
			if(!callBack.success && bookInfo.bookId.equals(callBack.bookId)) {
				handler.obtainMessage(1).sendToTarget();
			} else {
				if (bookInfo.bookId.equals(callBack.bookId)) {
					// Captured before refreshing: a list that already had items jumps to the top
					// with code 4, while a first fill scrolls to the current chapter with code 2.
					boolean hadItem = chapterList.size() > 0;		
					refreshChapterList();
					if (hadItem) {
						handler.obtainMessage(4).sendToTarget();
					} else {
						handler.obtainMessage(2).sendToTarget();
					}
				}
			}
		
		} else if (callBack.type == 12) {	
			// Action 314 is the one loadData passes to its pay-info requests, so the reply
			// re-sorts an existing list to redraw it.
			if (callBack.requestAction == 314) {
				if (chapterList.size() > 0) {
					handler.obtainMessage(2).sendToTarget();
				}
			}
				
		} else if (callBack.type == 11) {
			if(callBack.success && callBack.data != null) {
		
				GetInfoDataRsp rsp = (GetInfoDataRsp) callBack.data;
				Map infos = rsp.bookInfos;
				if(infos != null && !infos.isEmpty()) {
					Set set = infos.keySet();	
					Iterator iterator = set.iterator();
					while(iterator.hasNext())  {
						UserBookInfo info = (UserBookInfo) infos.get(iterator.next());
						if(info != null && bookInfo.bookId.equals(info.book.bookId)) {
							getNovelContext().getBookManager().updateBookInfo(bookInfo, info, callBack.shelfCpId, 0);
							bookInfo.importSrcCpId = callBack.shelfCpId;
							refreshPayedStates();
						}
					}
				}
			}
		} else if (callBack.type == 19) {
			LogUtils.t("NovelChapterListPage", "callBack.rspType:TYPE_NOVEL_WX_CHAPS_PAYED_UI");
			if (callBack.fetchAction == 304) {
				LogUtils.t("NovelChapterListPage", "callBack.rspType:TYPE_GET_PAYED_DIRCTORY");
				if (callBack.success) {
					LogUtils.t("NovelChapterListPage", "getWenXueChapsPayInfoResp");
					ArrayList<ChapPayInfo> chapPayInfos = (ArrayList<ChapPayInfo>) callBack.data;
					if (chapPayInfos != null) {
						LogUtils.t("NovelChapterListPage", "chapPayInfos != null && chapPayInfos size:"+chapPayInfos.size());
						HashSet<String> payedSerialIds = new HashSet<String>();
						for(ChapPayInfo chapPayInfo : chapPayInfos) {
							LogUtils.t("NovelChapterListPage", "TYPE_GET_PAYED_DIRCTORY i uuid:"+chapPayInfo.uuid);
							if (chapPayInfo.payed) 
							payedSerialIds.add(chapPayInfo.uuid);
						}
						chapterAdapter.setPayedChapters(payedSerialIds);
						if (chapterList.size() > 0) {
							handler.obtainMessage(2).sendToTarget();
						}
					}
				}
			}
		}
	}

	/**
	 * Ignored while the page animates or for a null chapter. The bundle carries book and chapter
	 * fields, with the chapter's startPage sent as "book_page_count"; page 21 opens when the host
	 * shows the status bar, otherwise page 20.
	 */
	public void onChapterClick(ChapterInfo chapterInstance) {
		LogUtils.t("NovelChapterListPage", "novel chapter onNovelItemOnclick" + (null==chapterInstance));
		final PageContainer page = getPage();
		boolean inAnim = null != page && page.isInAnimation();
		if (inAnim) {
			return;
		}
		final ChapterInfo info = chapterInstance;
		if (null == info) {
			return;
		}
		LogUtils.t("NovelChapterListPage", "novel chapter onNovelItemOnclick");
		Bundle bundle = new Bundle();
		bundle.putString("book_id", bookInfo.bookId);
		bundle.putString("book_title", bookInfo.bookTitle);
		bundle.putInt("book_serial_id", info.serialId);
		bundle.putString("book_serial_url", info.serialUrl);
		bundle.putInt("book_serial_num", bookInfo.serialNum);
		bundle.putInt("book_import_src_cp_id", bookInfo.importSrcCpId);
		bundle.putInt("book_user_cp_id", bookInfo.userCpId);
		bundle.putInt("book_page_count", info.startPage);
		bundle.putBoolean("book_get_novel_info", chapterListFrom == 1);
		bundle.putInt("book_file_type", fileType);
		bundle.putString("book_from_where", fromWhere);
		String channel = NovelChannelUtils.getUrlChannel(this);
		if(channel != null) {
			bundle.putString("book_url_channel", channel);
		}
		if (getPage() instanceof NovelContainer) {
			NovelHostContainer container = (NovelHostContainer) getPage();
			if (container.isStatusBarShown()) {
				container.openPage(21, bundle, true);
			} else {
				container.openPage(20, bundle, true);
			}
		}
	}

	/**
	 * Only changes to this page's book refresh the list, followed by a re-sort that scrolls to the
	 * current chapter.
	 */
	public void onBookChanged(String bookId) {
		if (bookInfo.bookId.equals(bookId)) {
			refreshChapterList();
			handler.obtainMessage(2).sendToTarget();
		}
	}

	/**
	 * Sorts chapterList in place with ChapterSortComparator and then updates the views; the ascend
	 * parameter hides the field, and callers pass the field itself.
	 */
	void sortChapters(boolean ascend, boolean scroll) {		
		LogUtils.t("NovelChapterListPage", "sort ascend:" + ascend + ", scroll:" + scroll);
    	LogUtils.t("NovelChapterListPage", "sort begin:"+System.currentTimeMillis());
		Collections.sort(chapterList, new ChapterSortComparator(ascend));
    	LogUtils.t("NovelChapterListPage", "sort enddd:"+System.currentTimeMillis());
    	updateChapters(scroll);
	}


	/**
	 * No bookmark actions are handled, so every action is reported as not consumed.
	 */
	public boolean handleAction(int action, String title, String url, boolean needStat) {
		return false;
	}

	/**
	 * Records the stat and registers for data callbacks, then re-syncs the read position when the
	 * saved read serial id differs from bookInfo's saved index.
	 */
	@Override
	public void active() {
    	StatManager.getInstance().record(837);
		super.active();
		NovelDataManager.getInstance().addListener(this);
		LogUtils.t("NovelChapterListPage", "active");
		if(chapterAdapter != null) {
			NovelInfo savedBookInfo = NovelDataManager.getInstance().getNovelInfo(bookInfo.bookId, 2, 0);
			if (savedBookInfo != null && savedBookInfo.getReadSerialId() != bookInfo.getSavedReadIndex()) {
				bookInfo.copyFrom(savedBookInfo);
				// Storing the new index makes a later activation with the same saved position skip
				// this block.
				bookInfo.setSavedReadIndex(savedBookInfo.getReadSerialId());
				chapterAdapter.setCurrentReadIndex(getCurrentChapterId());
				scrollToCurrentChapter();
				chapterAdapter.refresh();
				refreshPayedStates();
			}
		}
		// When the host does not show the status bar, a showing system bar is hidden and browser
		// mode 1024 entered; deactive reverses both.
		PageContainer curPage = getPage();
		if (curPage instanceof NovelContainer) {
			NovelHostContainer container = (NovelHostContainer) curPage;
			if (!container.isStatusBarShown()) {
				if (BrowserEngine.getInstance().getSystemBarController().isShowing() ) {
					pendingBrowserRestore = true;
					BrowserEngine.getInstance().getSystemBarController().setShowing(false, false, false, false);
				}
				BrowserModeManager.getInstance().enterMode(null, 1024);
			}
		}
	}

	public boolean isSwipeBackAllowed() {
		return true;
	}

	
	/**
	 * Bundle keys that are missing keep the field's previous value. A NovelInfo bind object is
	 * used as is, so later updates here write into the caller's object.
	 */
	public void loadData(Bundle bundle, Object bindData) {
		LogUtils.t("NovelChapterListPage", "init data: bundle,"+bundle+",bindData:"+(null == bindData ? "null" : bindData.hashCode())+"{"+bindData+"}");
    	StatManager.getInstance().record(836);
		NovelDataManager.getInstance().addListener(this);
		if (bundle.containsKey("book_file_type")) {
			fileType = bundle.getInt("book_file_type");
		}
		if (bundle.containsKey("book_chapterlist_from")) {
			chapterListFrom = bundle.getInt("book_chapterlist_from");
		}
		if (bundle.containsKey("book_from_where")) {
			fromWhere = bundle.getString("book_from_where");
		}
		ascend = NovelInterfaceImpl.getInstance().sContext.prefs.getSortType() == 0;
		if (bindData != null && bindData instanceof NovelInfo) {
			bookInfo = (NovelInfo) bindData;
			fromBundle = false;
			refreshPayedStates();
		} else {
			fromBundle = true;
			bookInfo = new NovelInfo();
			bookInfo.bookId = bundle.getString("book_id");
			bookInfo.userCpId = bundle.getInt("book_user_cp_id");
			bookInfo.importSrcCpId = bundle.getInt("book_import_src_cp_id");
			NovelInfo savedBookInfo = NovelDataManager.getInstance().getNovelInfo(bookInfo.bookId, 2, 0);
			if(savedBookInfo != null) {
				bookInfo.copyFrom(savedBookInfo);	
				refreshPayedStates();
				getNovelContext().getChapterDataSource().requestPayedInfo(bookInfo.bookId, bookInfo.userCpId, 314);
			} else {
				NovelDataManager.getInstance().requestPayInfo(bookInfo, 314);	
			}
			LogUtils.t("NovelChapterListPage", "" + fromBundle + "," + bookInfo.isLocal());
		}
		LogUtils.t("NovelChapterListPage", "miSerialnum:" + bookInfo.serialNum);
	}
	
	/**
	 * Queries 1 to 9 and 11 are refused; every other query falls through to the base page.
	 */
	@Override
	public boolean can(int query) {
		switch (query) {
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 11:
			return false;
		}
		return super.can(query);
	}

	/**
	 * The system bar is shown again only if active hid it and a current browser page exists;
	 * browser mode 1024 is exited in every case.
	 */
	@Override
	public void deactive() {
		LogUtils.t("NovelChapterListPage", "deactive");
    	StatManager.getInstance().record(838);
		if (pendingBrowserRestore) {
			pendingBrowserRestore = false;
			if (BrowserWindowManager.getInstance().getCurrentPage() != null) {
				BrowserEngine.getInstance().getSystemBarController().setShowing(true, false, false, false);
			}
		}
		BrowserModeManager.getInstance().exitMode(null, 1024);
		super.deactive();
	}
	

	/**
	 * Removing the listener here ends the callbacks registered by loadData and active.
	 */
	public void destroy() {
		LogUtils.t("NovelChapterListPage", "destroy this:"+this);
		// The listener added in loadData stays while the page is inactive and is removed here.
		NovelDataManager.getInstance().removeListener(this);
	}

	public int getBackgroundColor() {
		return ResourceUtils.getColor(Colors.novel_chapter_list_bg);
	}

	public Drawable getBackgroundDrawable() {
		return null;
	}

	public String getPageName() {
		return "NovelChapterListPage";
	}

	/**
	 * True only when the host page is a novel container that shows the status bar.
	 */
	protected boolean isNovelPageActive() {
		PageContainer topPage = hostPage;
		return topPage instanceof NovelContainer
				&& ((NovelHostContainer) topPage).isStatusBarShown();
	}

	/**
	 * Clicks are ignored during page animation. Id 101 toggles sort order, re-sorts to the top and
	 * saves the preference as 0 for ascending and 1 for descending; 100 and 302 go back; 301
	 * retries loading only with a network; the title icon opens page 23 with the book's store URL.
	 */
	@Override
	public void onClick(View v) {
		final PageContainer page = getPage();
		boolean inAnim = null != page && page.isInAnimation();
		if (inAnim) {
			return;
		}
		switch (v.getId()) {
		case 101:
			ascend = !ascend;
			if(!ascend) {
		    	UserActionStatManager.getInstance().record("H34");
			}
			sortChapters(ascend, false);
			getNovelContext().prefs.setSortType(ascend ? 0 : 1);
			getNovelContext().prefs.setRefresh(true);
			break;
		case 100:
		case 302:
			if (getPage() instanceof NovelContainer) {
				NovelHostContainer container = (NovelHostContainer) getPage();
				// A host showing the status bar handles back itself; otherwise the current browser
				// window goes back.
				if (container.isStatusBarShown()) {
					container.back(false);
				} else {
					BrowserWindowManager.getInstance().getCurrentWindow().back(false);
				}
			} 
	    	UserActionStatManager.getInstance().record("H33");
			break;
		case 301:
			if (Apn.isNetworkConnected()) {	
				hideEmptyState(listContainer);
				attachEmptyView();
				NovelDataManager.getInstance().loadBookInfo(bookInfo, 0);
			}
			break;
		case NovelTitleBar.ID_ICON:
	    	UserActionStatManager.getInstance().record("AKH9");
			String url = NovelInterfaceImpl.getInstance().sContext.urlProvider.getUrl(6) + bookInfo.bookId;
			Bundle bundle = new Bundle();
			bundle.putString("book_url", url);
			bundle.putInt("key_storepage_from_where", 2);
			((NovelHostContainer) getPage()).openPage(23, bundle, true);
			break;
		default:
			break;
		}
	}

	/**
	 * Steals vertical drags that start at the screen edges so the list does not scroll for them.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			Rect rect = new Rect();
			this.getWindowVisibleDisplayFrame(rect);
			// An edge touch lands above the status bar height or within the bottom touch area of
			// the visible frame, e.g. a down at y 10 with a 24 px status bar is tracked.
			boolean touchOnEdge = ev.getY() < DeviceUtils.getStatusBarHeight() ||ev.getY() > (rect.bottom- ResourceUtils.getDimensionPixelSize(Dimens.novel_bottom_touch_area_height));
			if (touchOnEdge) {
				touchDownY = ev.getY();
				touchInterceptActive = true;
			} else {
				touchDownY = Integer.MAX_VALUE;
				touchInterceptActive = false;
			}
		}
		if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL ) {
			touchDownY = Integer.MAX_VALUE;
			touchInterceptActive = false;
		}
		// A tracked move more than 10 px from the down point is intercepted, e.g. down at 10 and
		// move to 25 gives 15; every other event goes to the base class.
		return (touchInterceptActive && ev.getAction() == MotionEvent.ACTION_MOVE && Math.abs(ev.getY() - touchDownY) > 10) ? true : super.onInterceptTouchEvent(ev);
	}

	/**
	 * Handler codes 1, 2 and 4 call this; removing a view that is not a child leaves the container
	 * unchanged.
	 */
	void removeEmptyView() {
		if(listContainer != null && emptyView != null) {
			listContainer.removeView(emptyView);
		}
	}

	/**
	 * Paging is not supported, so both directions report no movement.
	 */
	public boolean pageDown(boolean bottom) {
		return false;
	}

	public boolean pageUp(boolean top) {
		return false;
	}

	/**
	 * emptyView is created in initViews, so this relies on construction having finished.
	 */
	@Override
	public void switchSkin() {
		super.switchSkin();
		emptyView.switchSkin();
	}
}
