/*
 * Presents a book's chapters for selection and hands the chosen set to a running pay flow. The
 * constructor builds every view and reads the book id, flow key and related values from the window
 * bundle. It then starts two requests through NovelDataManager: the chapter list arrives as a
 * NovelMessage that is reposted through this Handler to handleMessage, and the discount with the
 * paid chapters arrives in onBookInfo. setLayoutState switches among the offline, loading, retry
 * and list views, and showChapterList reveals the list only once both results are stored in the
 * adapter. The buy button sends the priced selection to the NovelPayFlowController found by flow
 * key, and leaving without buying finishes that flow in onDestroy.
 */
package com.tencent.mtt.external.novel.shelf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tencent.common.http.Apn;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.base.functionwindow.FunctionWindow;
import com.tencent.mtt.base.functionwindow.FunctionWindowConfig;
import com.tencent.mtt.base.functionwindow.FunctionWindowPage;
import com.tencent.mtt.base.nativepage.PageDimens;
import com.tencent.mtt.base.nativepage.TitleBar;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.data.ChapterDataSource;
import com.tencent.mtt.external.novel.base.data.NovelMessage;
import com.tencent.mtt.external.novel.base.data.NovelPayListener;
import com.tencent.mtt.external.novel.base.model.BookPayInfo;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.base.stat.NovelStatistics;
import com.tencent.mtt.external.novel.base.tools.ListStringUtils;
import com.tencent.mtt.external.novel.base.context.NovelContext;
import com.tencent.mtt.external.novel.base.ui.NovelErrorView;
import com.tencent.mtt.external.novel.base.ui.NovelTitleBar;
import com.tencent.mtt.external.novel.base.ui.ProgressDialog;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.engine.NovelPayFlowController;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.stat.StatReporter;
import com.tencent.mtt.uifw2.base.ui.editablerecyclerview.EditableListView;
import com.tencent.mtt.uifw2.base.ui.editablerecyclerview.EditableRecyclerView;
import com.tencent.mtt.uifw2.base.ui.widget.QBButton;
import com.tencent.mtt.uifw2.base.ui.widget.QBFrameLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBLineView;
import com.tencent.mtt.uifw2.base.ui.widget.QBLinearLayout;
import com.tencent.mtt.uifw2.base.ui.widget.QBResourceIds;
import com.tencent.mtt.uifw2.base.ui.widget.QBTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

/**
 * Extends Handler so onChapterUiEvent can repost each chapter event with obtainMessage;
 * handleMessage then runs on the Looper of the thread that created this object, which is also the
 * thread that built the views.
 */
public class NovelPayChapterSelector extends Handler
        implements View.OnClickListener, FunctionWindowPage, ChapterDataSource.BookPayInfoListener, NovelPayListener {
    Context context;
    FunctionWindow window;

    String bookId = "";

    /**
     * Passed to NovelPayFlowController.findByFlowKey by both submitOrder and onDestroy to reach
     * the flow this selector serves.
     */
    long flowKey = 0L;

    /**
     * Chapter number that showChapterList scrolls into view, through the adapter's
     * getPositionOfChapter.
     */
    int showChapter = 0;

    /**
     * Set by submitOrder before it closes the window. While it is false, onDestroy reports the
     * visit and finishes the flow with false.
     */
    boolean submitted = false;

    NovelContext bookInfo;

    QBLinearLayout rootLayout;
    NovelTitleBar titleBar;
    EditableRecyclerView chapterList;
    NovelPayChapterAdapter chapterAdapter;

    QBFrameLayout buyContainer;
    QBButton buyButton;

    /**
     * Both come from the bundle and go to the pay-info request; userCpId also goes to the chapter
     * load and to requestPayInfo.
     */
    int userCpId = 0;
    int serialNum = 0;

    ProgressDialog loadingView;
    QBTextView retryView;
    NovelErrorView offlineView;

    public NovelPayChapterSelector(Context context, FunctionWindow window, NovelContext bookInfo) {
        this.context = context;
        this.window = window;
        this.bookInfo = bookInfo;
        this.rootLayout = new QBLinearLayout(this.context);
        this.rootLayout.setOrientation(LinearLayout.VERTICAL);
        this.rootLayout.setFocusable(false);
        this.rootLayout.setBackgroundNormalIds(0, R.color.novel_pay_selector_bg);

        TitleBar.Config titleConfig = new TitleBar.Config();
        titleConfig.leftButtonType = 0;
        titleConfig.backgroundRes = R.drawable.novel_title_bar_bg;
        titleConfig.title = ResourceUtils.getString(R.string.novel_pay_chapter_title);
        titleConfig.rightButtonType = 1;
        titleConfig.rightText = ResourceUtils.getString(R.string.novel_pay_title_right);
        titleConfig.backText = ResourceUtils.getString(R.string.novel_title_back);

        this.titleBar = new NovelTitleBar(this.context, this, titleConfig, 1, this.bookInfo);
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, PageDimens.titleBarHeight);
        titleParams.gravity = Gravity.TOP;
        this.rootLayout.addView(this.titleBar, titleParams);

        this.chapterList = new EditableListView(this.context, true, false);
        this.chapterAdapter = new NovelPayChapterAdapter(this.bookInfo, this.chapterList);
        this.chapterList.setAdapter(this.chapterAdapter);
        this.chapterList.setEditEnabled(false);
        this.chapterList.setMode(1);
        this.chapterList.setDividerInfo(new EditableRecyclerView.DividerInfo(
                ResourceUtils.getDimension(R.dimen.novel_chapter_divider_margin),
                0,
                R.color.novel_chapter_list_divider,
                ResourceUtils.getDimension(R.dimen.novel_chapter_divider_height),
                0));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, -1, 1.0F);
        this.rootLayout.addView(this.chapterList, layoutParams);


        this.buyContainer = new QBFrameLayout(this.context);
        this.buyContainer.setBackgroundNormalIds(0, R.color.novel_pay_bottom_bar_bg);
        layoutParams = new LinearLayout.LayoutParams(-1, ResourceUtils.getDimensionPixelSize(R.dimen.novel_pay_bottom_bar_height));
        this.rootLayout.addView(this.buyContainer, layoutParams);

        QBLineView topLine = new QBLineView(this.context);
        topLine.setBackgroundNormalIds(0, R.color.novel_pay_bottom_bar_line);
        RelativeLayout.LayoutParams lineParams = new RelativeLayout.LayoutParams(-1, 1);
        lineParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.buyContainer.addView(topLine, lineParams);

        this.buyButton = new QBButton(this.context);
        this.buyButton.setGravity(Gravity.CENTER);
        this.buyButton.setText(ResourceUtils.getString(R.string.novel_pay_button_text));
        this.buyButton.setTextSize(ResourceUtils.getDimension(R.dimen.novel_pay_button_text_size));
        this.buyButton.setTextColorIds(R.color.novel_pay_button_text, R.color.novel_pay_button_text,
                R.color.novel_pay_button_text_disabled, 255);
        // Starts disabled. Nothing in this class enables it, but the adapter is handed a reference
        // to it further down.
        this.buyButton.setEnabled(false);
        this.buyButton.setOnClickListener(this);
        this.buyButton.setBackgroundIds(R.drawable.novel_pay_button_bg, 0, 0, R.color.novel_pay_button_bg,
                R.drawable.novel_pay_button_bg_pressed, 255);
        FrameLayout.LayoutParams buttonParams = new FrameLayout.LayoutParams(
                ResourceUtils.getDimensionPixelSize(R.dimen.novel_pay_button_width),
                ResourceUtils.getDimensionPixelSize(R.dimen.novel_pay_button_height));
        buttonParams.gravity = Gravity.CENTER;
        this.buyContainer.addView(this.buyButton, buttonParams);


        this.loadingView = new ProgressDialog(this.context, this.bookInfo);
        this.loadingView.setup(0,
                ResourceUtils.getString(R.string.novel_loading),
                new FunctionWindowConfig.WindowParams().backgroundColor,
                ResourceUtils.getColor(R.color.novel_hint_text),
                1
        );
        // The loading, retry and offline views each take the same weight-1 slot as the list.
        // setLayoutState keeps at most one of them visible, so they replace each other in that
        // space rather than splitting it.
        layoutParams = new LinearLayout.LayoutParams(-1, -1, 1.0F);
        this.rootLayout.addView(this.loadingView, layoutParams);

        this.retryView = new QBTextView(this.context);
        this.retryView.setText(ResourceUtils.getString(R.string.novel_load_failed_retry));
        this.retryView.setTextSize(ResourceUtils.getDimensionPixelSize(R.dimen.novel_retry_text_size));
        this.retryView.setTextColorNormalIds(R.color.novel_hint_text);
        this.retryView.setGravity(Gravity.CENTER);
        this.retryView.setOnClickListener(this);
        this.retryView.setSingleLine(false);
        this.retryView.setMaxLines(2);
        layoutParams = new LinearLayout.LayoutParams(-1, -1, 1.0F);
        this.rootLayout.addView(this.retryView, layoutParams);

        // Built with this page as its click listener, so its retry control reaches onClick with
        // NovelErrorView.ID_RETRY and reloads.
        this.offlineView = new NovelErrorView(this.context, false, this,
                ResourceUtils.getString(R.string.novel_no_network),
                "",
                R.drawable.novel_error_icon, true);
        this.offlineView.setBackgroundNormalIds(QBResourceIds.NONE, R.color.novel_error_view_bg);

        layoutParams = new LinearLayout.LayoutParams(-1, -1, 1.0F);
        this.rootLayout.addView(this.offlineView, layoutParams);

        // The adapter receives the buy button and the title bar's right button; this class never
        // changes their enabled state itself.
        this.chapterAdapter.buyButton = this.buyButton;
        this.chapterAdapter.selectAllButton = this.titleBar.rightButton;

        FunctionWindowConfig.WindowParams windowParams = new FunctionWindowConfig.WindowParams();
        windowParams.showTitleBar = false;
        windowParams.showToolBar = false;
        // Hides the window's own title bar and tool bar, because rootLayout supplies its own title
        // bar and bottom bar.
        this.window.setWindowParams(windowParams);
        this.window.setContentView(this.rootLayout);

        // Arguments are read only after all views exist. A key missing from the bundle yields
        // Bundle's default: null for the string, 0 for the numbers.
        Bundle args = this.window.getBundle();
        this.bookId = args.getString("book_id");
        this.flowKey = args.getLong("flowKey");
        this.showChapter = args.getInt("showChapter");
        this.userCpId = args.getInt("book_user_cp_id");
        this.serialNum = args.getInt("book_serial_num");


        // Runs last because setLayoutState touches every state view, so all of them must already
        // be built.
        this.loadChapters();
    }

    /**
     * Offline, it only shows the offline state and registers nothing. Online, it registers for two
     * results: the chapter list (handleMessage) and the book pay info (onBookInfo). The
     * list appears only after both have arrived.
     */
    void loadChapters() {
        // When offline, no request is made; the offline view's retry calls back into this method.
        if (Apn.isNetworkConnected()) {
            LogUtils.t("NovelPayChapterSelector", "start loading bookId=" + bookId + " userCpId=" + this.userCpId + " serialNum=" + this.serialNum);
            this.setLayoutState(2);


            // Registered before the chapter load is issued so that the finished chapter event
            // reaches onChapterUiEvent. handleMessage removes it after the first finished result
            // for this book.
            NovelDataManager.getInstance().addListener(this);
            // The pay-info result is delivered to onBookInfo on this object.
            NovelDataManager.getInstance().requestBookPayInfo(bookId, serialNum, this, this.userCpId, false);
            NovelInfo novelInfo = new NovelInfo();
            novelInfo.bookId = bookId;
            novelInfo.userCpId = this.userCpId;
            NovelDataManager.getInstance().loadChapters(novelInfo, 0);
        }else {
            this.setLayoutState(1);
        }
    }

    /**
     * State codes are 1 offline, 2 loading, 3 retry and 4 chapter list with its buy bar. Each view
     * is shown for exactly one code, so any other value hides all five.
     */
    void setLayoutState(int state) {
        LogUtils.t("NovelPayChapterSelector", "setLayoutState(state=" + state + ")");
        this.loadingView.setVisibility(state == 2 ? View.VISIBLE : View.GONE);
        this.retryView.setVisibility(state == 3 ? View.VISIBLE : View.GONE);
        this.offlineView.setVisibility(state == 1 ? View.VISIBLE : View.GONE);
        this.buyContainer.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
        this.chapterList.setVisibility(state == 4 ? View.VISIBLE : View.GONE);
    }

    public void startBusiness() {

    }

    public void onStart(boolean isAnimation) {

    }

    public void onStop(boolean isAnimation) {

    }

    /**
     * Posts every NovelMessage unfiltered with what = 1; handleMessage decides whether it concerns
     * this book.
     */
    public void onChapterUiEvent(NovelMessage novelMessage) {
        this.obtainMessage(1, novelMessage).sendToTarget();
    }

    @Override
    public void onBookInfo(String bookId, int discount, BookPayInfo bookPaidInfo) {
        // Results for other books are ignored and leave the state unchanged.
        if (this.bookId.equals(bookId)) {
            // Accepted discounts lie in 0..fullDiscount inclusive, because submitOrder prices each
            // chapter by discount / fullDiscount. For example, with a fullDiscount of 100, a
            // discount of 85 charges 85%, while 101 or -1 sends the page to retry.
            if (discount < 0 || discount > this.bookInfo.fullDiscount || bookPaidInfo == null) {
                LogUtils.t("NovelPayChapterSelector", "onBookPayInfoGot(bookId=" + bookId + ", discount=" + discount + ", paid=" + bookPaidInfo + ")");
                this.showRetryState();
                return;
            }

            this.chapterAdapter.discount = discount;
            // A fresh set replaces any earlier one, so a reload does not keep paid ids from a
            // previous attempt.
            ArrayList paidList = ListStringUtils.splitToList(bookPaidInfo.payedChapters);
            this.chapterAdapter.paidChapters = new HashSet();
            this.chapterAdapter.paidChapters.addAll(paidList);
            // If the chapter list has not arrived yet, this call does nothing and handleMessage
            // shows the list later.
            this.showChapterList();
        }
    }

    @Override
    public void onCachedPayInfo(String bid, BookPayInfo paidInfo) {

    }

    /**
     * Unregisters both callbacks so the request that is still pending stops reporting here. The
     * retry view's click registers them again through loadChapters.
     */
    void showRetryState() {
        this.setLayoutState(3);
        NovelDataManager.getInstance().removeBookInfoCallback(bookId, this);
        NovelDataManager.getInstance().removeListener(this);
    }

    void showChapterList() {
        // Both results must be present: a non-empty chapter list from handleMessage, and the
        // discount and paid set from onBookInfo. Whichever result arrives second passes this
        // check.
        if (this.chapterAdapter.chapters != null && this.chapterAdapter.chapters.size() > 0 && this.chapterAdapter.discount >= 0 &&
                this.chapterAdapter.paidChapters != null) {
            this.setLayoutState(4);

            // Items are rebuilt only once the discount and paid set are stored, and then the list
            // scrolls to the position of showChapter.
            this.chapterAdapter.rebuildItems();
            int position = this.chapterAdapter.getPositionOfChapter(this.showChapter);
            this.chapterList.scrollToPosition(position);
        }
    }

    @SuppressLint("UseSparseArrays")
    void submitOrder() {
        // With no flow registered for the key, the method returns silently and the window stays
        // open.
        NovelPayFlowController flowController = NovelPayFlowController.findByFlowKey(this.flowKey);
        if (flowController != null) {
            // Set before close so that onDestroy, if closing leads to it, skips finishing the flow
            // with false.
            this.submitted = true;
            this.window.close();
            ArrayList chapterIds = new ArrayList();
            ArrayList chapterNums = new ArrayList();
            Map prices = new HashMap<>();
            Map chapterIdMap = new HashMap<>();
            int count = 0;
            int totalPrice = 0;

            ChapterInfo chapter;
            // count is incremented by the for-update, so it ends equal to the number of selected
            // chapters.
            for (Iterator iterator = this.chapterAdapter.getSelectedChapters().iterator(); iterator.hasNext(); ++count) {
                chapter = (ChapterInfo) iterator.next();
                chapterIds.add(chapter.chapterId);
                chapterNums.add(chapter.serialId);
                // The two maps are keyed by serial id, while chapterIds and chapterNums keep every
                // selected chapter in iteration order.
                chapterIdMap.put(chapter.serialId, chapter.chapterId);
                // Example: price 15, discount 85 and fullDiscount 100 give 1275 / 100, rounded
                // down to 12. totalPrice sums these rounded-down prices rather than discounting
                // the total.
                int price = (int) Math.floor(chapter.price * this.chapterAdapter.discount / this.bookInfo.fullDiscount);
                prices.put(chapter.serialId, price);
                totalPrice += price;
            }

            // Pay type is 1 for a single chapter and also when nothing is selected; it becomes 3
            // once more than one chapter is selected.
            byte payType = 1;
            if (count > 1) {
                payType = 3;
            }

            String chapterIdText = ListStringUtils.joinToString(chapterIds);
            String chapterNumText = ListStringUtils.joinToString(chapterNums);
            flowController.requestPayInfo(this.bookId, chapterNumText, chapterIdText, totalPrice, prices, chapterIdMap, payType, this.userCpId);
            // The chapter count is also recorded on the shared NovelStatistics instance.
            NovelStatistics.getInstance().chapterCount = count;
        }
    }

    public int getWindowId() {
        return 129;
    }

    /**
     * Back always closes the window and consumes the press; unlike submitOrder, it leaves
     * submitted false.
     */
    public boolean onBackPressed(int from) {
        this.window.close();
        return true;
    }

    public void onRequestResult(int requestCode, int resultCode, Intent data) {

    }

    public void onReceiveInfo(Bundle info) {

    }

    public boolean enableMenu() {
        return false;
    }

    @Override
    public void handleMessage(Message msg) {
        // Only what = 1, as posted by onChapterUiEvent, is handled.
        switch (msg.what) {
            default:
                break;
            case 1:
                NovelMessage novelMessage = (NovelMessage) msg.obj;
                // Only a finished type-6 message for this book is acted on; unfinished messages
                // and messages for other books are dropped.
                if (novelMessage.type == 6
                        && novelMessage.finished && this.bookId.equals(novelMessage.bookId)) {
                    // The listener is removed on the first finished result, whether or not it
                    // succeeded.
                    NovelDataManager.getInstance().removeListener(this);
                    if (!novelMessage.success || novelMessage.chapters == null || novelMessage.chapters.isEmpty()) {
                        LogUtils.t("NovelPayChapterSelector", "TYPE_NOVEL_CHAPTER_UI success=" + novelMessage.success + " chapters=" + novelMessage.chapters);
                        this.showRetryState();
                        break;
                    }

                    this.chapterAdapter.chapters = novelMessage.chapters;
                    this.showChapterList();
                }
        }

    }

    @Override
    public void onClick(View view) {
        if (view == this.retryView) {
            this.loadChapters();
        } else if (view == this.buyButton) {
            this.submitOrder();
        } else {
            // Other clicks are dispatched by view id: 0 closes the window, 1 toggles select-all in
            // the adapter, and the error view's retry id reloads.
            switch (view.getId()) {
                case 0:
                    this.window.close();
                    break;
                case 1:
                    this.chapterAdapter.toggleSelectAll();
                    break;
                case NovelErrorView.ID_RETRY:
                    this.loadChapters();
                    break;
                default:
            }
        }
    }

    public void onDestroy() {
        // Callbacks are removed unconditionally, so destroying the page during loading leaves no
        // registration pointing at it.
        NovelDataManager.getInstance().removeBookInfoCallback(bookId, this);
        NovelDataManager.getInstance().removeListener(this);
        // Leaving without a submitted order reports the visit with result "1" and finishes the
        // flow with false and PayResult(1).
        if (!this.submitted) {
            (new StatReporter(1, this.bookId)).withResult("1").report("ChpSel");
            NovelPayFlowController flowController = NovelPayFlowController.findByFlowKey(this.flowKey);
            if (flowController != null) {
                flowController.finishFlow(false, new NovelPayFlowController.PayResult(1));
            }

        }
    }
}
