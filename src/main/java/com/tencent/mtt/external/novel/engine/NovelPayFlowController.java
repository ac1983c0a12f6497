/*
 * Drives one novel purchase, of a single chapter or a whole book, through book-info checks, login,
 * price prompts and a pay request, then reports the outcome through PayFlowCallback. startFlow
 * checks the book's pay mode in checkBookPaid, fetching book info first when it is not cached.
 * continuePayFlow and continueAfterLogin then deal with the account and pick the request to send.
 * Replies reach onChapterUiEvent, are reposted to the main looper and are mapped from return codes
 * in handlePayResult. Each terminal path ends in finishFlow, which unregisters listeners, drops
 * the flow from the static flowsByKey table and resets the per-flow fields.
 */
package com.tencent.mtt.external.novel.engine;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.tencent.common.http.Apn;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.account.AccountManager;
import com.tencent.mtt.base.dialog.DialogHost;
import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.base.res.ResourceHelper;
import com.tencent.mtt.base.stat.StatManager;
import com.tencent.mtt.base.ui.Toaster;
import com.tencent.mtt.base.ui.notification.NotificationBar;
import com.tencent.mtt.browser.page.PageRequest;
import com.tencent.mtt.external.novel.base.MTT.CPBookPayInfoResp;
import com.tencent.mtt.external.novel.base.core.NovelPayContext;
import com.tencent.mtt.external.novel.base.data.ChapterDataSource;
import com.tencent.mtt.external.novel.base.data.NovelMessage;
import com.tencent.mtt.external.novel.base.data.NovelPayListener;
import com.tencent.mtt.external.novel.base.model.BookPayRecord;
import com.tencent.mtt.external.novel.base.model.BookPayInfo;
import com.tencent.mtt.external.novel.base.stat.NovelStatistics;
import com.tencent.mtt.external.novel.base.stat.NovelStatLogger;
import com.tencent.mtt.external.novel.base.stat.NovelUtils;
import com.tencent.mtt.external.novel.base.view.PromptContainer;
import com.tencent.mtt.external.novel.base.ui.PromptDialog;
import com.tencent.mtt.external.novel.base.ui.ProgressDialog;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.inhost.base.NovelProxyActivity;
import com.tencent.mtt.external.novel.shelf.NovelContainer;
import com.tencent.mtt.external.novel.stat.StatReporter;
import com.tencent.mtt.external.res.Colors;
import com.tencent.mtt.external.res.Integers;
import com.tencent.mtt.external.res.Strings;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Runs on the main looper, so pay results posted from any thread through onChapterUiEvent are handled
 * on the main thread. One controller carries at most one flow at a time; payParams being non-null
 * marks a flow as active.
 */
public class NovelPayFlowController extends Handler implements DialogInterface.OnCancelListener, View.OnClickListener,
		AccountManager.LoginListener, ChapterDataSource.DataListener, ChapterDataSource.BookInfoCallback,
		NovelShareHelper.ShareCallback {
	/**
	 * Message codes for this Handler: pay results reposted from onChapterUiEvent, and the delayed
	 * opening of the pay window after a login.
	 */
	private static final int MSG_ON_PAY_RESULT = 1;
	private static final int MSG_OPEN_NOVEL_PAY_WINDOW = 3;
	
	/**
	 * Input of one flow; startFlow keeps this object, and checkBookPaid may rewrite payType when
	 * the book does not support the requested one.
	 */
	public static class PayFlowParams {
		public String bookId = null;
		/**
		 * Starts at -1; in the code below 2 takes the whole-book path, a positive singleChapterId
		 * with any other type sends a single-chapter request, and checkBookPaid picks 1, 2 or 3
		 * from the book's pay mode.
		 */
		public int payType = -1;
		public int importSrcCpId = 0;
		public int userCpId = 0;
		public int singleSerialId = 0;
		public int singleChapterId = 0;
		public boolean payAuto = false;
		public int currentReadSerialId = 0;
		/**
		 * When false, a whole-book flow sends its pay request at once instead of loading pay info
		 * and asking the user to confirm the price.
		 */
		public boolean showBookPayPrompt = true;
		
		public PayFlowParams(String mId, int cpId, int userCpId) {
			bookId = mId;
			importSrcCpId = cpId;
			this.userCpId = userCpId;
		}
		
		public PayFlowParams(NovelInfo novelInfo, int userCpId) {
			this(novelInfo.bookId, novelInfo.shelfCpId, userCpId);
		}
		
		/**
		 * Values in field order, logged as trace step 1 when a flow starts.
		 */
		Object[] toValues() {
			return new Object[] { bookId, payType, importSrcCpId, userCpId, singleSerialId, singleChapterId, payAuto, currentReadSerialId, showBookPayPrompt };
		}
		
		@Override
		public String toString() {
			return "bookId:" + bookId + ", payType" + payType 
					+ ", importSrcCpId" + importSrcCpId + ", userCpId" + userCpId + ", singleSerialId" + singleSerialId + ", singleChapterId" + singleChapterId + ", payAuto" + payAuto
					+ ", currentReadSerialId" + currentReadSerialId
					+ ", showBookPayPrompt" + showBookPayPrompt;
		}
	};
	
	/**
	 * Called once per finished flow: onPaySuccess after the shelf and pay record updates,
	 * onPayFailure after any message has been shown.
	 */
	public interface PayFlowCallback {
		public void onPaySuccess(PayFlowParams params);
		public void onPayFailure(PayFlowParams params, PayResult result);
	}
	
	/**
	 * Outcome passed to onPayFailure; finishFlow shows message first, then stringResId when it is
	 * nonzero, and otherwise a generic notification.
	 */
	public static class PayResult {
		public int resultType = 0;
		public int protocolRetCode = 0;
		public String message = null;
		public int stringResId = 0;
		
		public PayResult(int resultType) {
			this(resultType, 0, null);
		}
		
		public PayResult(int resultType, int protocolRetCode) {
			this(resultType, protocolRetCode, null);
		}
		
		public PayResult(int resultType, int protocolRetCode, int stringResId) {
			this.resultType = resultType;
			this.protocolRetCode = protocolRetCode;
			this.stringResId = stringResId;
		}
		
		public PayResult(int resultType, int protocolRetCode, String message) {
			this.resultType = resultType;
			this.protocolRetCode = protocolRetCode;
			this.message = message;
		}
		
		@Override
		public String toString() {
			// Indexed by resultType: 1 is a user cancel, 2 a server return code, 5 a failed login;
			// values past the end, such as the 6 used for unusable book info, print as plain
			// numbers.
			String[] types = {"success", "user_cancelled", "protocol_retcode", "midas_fail", "expected", "login_fail"};
			return "[" + (resultType < types.length ? types[resultType] : Integer.toString(resultType)) +
					 "|" + protocolRetCode + "|" + message + "]";
		}
	}
	
	/**
	 * Shared by all controllers; continuePayFlow pre-increments it, so the first key is 1 and key
	 * 0 is never registered.
	 */
	static long sequence = 0;
	/**
	 * Maps each live flow's key to its controller so the pay window, opened with that key in its
	 * bundle, can find the flow again; entries are added in continuePayFlow and removed in
	 * finishFlow.
	 */
	final static HashMap<Long,NovelPayFlowController> flowsByKey = new HashMap<Long, NovelPayFlowController>();
	
	NovelPayContext payContext = null;
	PayFlowCallback callback = null;
	/**
	 * When this is a NovelContainer, prompts are shown inside it; otherwise each prompt gets its
	 * own NovelContentDialog.
	 */
	DialogHost dialog = null;  // dialog or container
	/**
	 * Non-null only while a flow runs; startFlow refuses to start a second one, and finishFlow and
	 * handlePayResult do nothing while it is null.
	 */
	PayFlowParams payParams = null;
	int serialId = 0;
	/**
	 * Book price times 100, set by checkBookPaid, so the buy prompt can divide by 100 for a
	 * two-decimal display.
	 */
	float bookPrice = 0;
	/**
	 * False while startFlow waits for book info to load; only then does a book-info message (type
	 * 11) re-run checkBookPaid.
	 */
	boolean flowReady = true;
	NovelStatLogger statLogger = null;
	/**
	 * Arguments of the last requestPayInfo call, in the same order, kept so onSuccess can send the
	 * same request again.
	 */
	Object[] pendingArgs = null;
	/**
	 * Standalone dialog shown by showPrompt when the host is not a NovelContainer; dismissPrompt
	 * closes it only when given its own content view.
	 */
	NovelContentDialog prompt = null;
	ProgressDialog progressDialog = null;
	long flowKey = 0;
	
	public NovelPayFlowController(NovelPayContext ctx) {
		// Bound to the main looper, so handleMessage and every UI step it triggers run on the main
		// thread, whatever thread posted the result.
		super(Looper.getMainLooper());

		payContext = ctx;
	}
	
	/**
	 * Returns null for a key whose flow has finished or was never registered, including 0.
	 */
	public static NovelPayFlowController findByFlowKey(long key) {
		return flowsByKey.get(key);
	}
	
	/**
	 * Reached once an account is ready: directly from continuePayFlow, or from onLoginSuccess,
	 * which passes true.
	 */
	private void continueAfterLogin(boolean showProgress) {
		NovelStatistics.getInstance().recordStep(73);
		// The listener is dropped here so that later logins do not restart this flow.
		AccountManager.getInstance().removeLoginListener(this);
		
		if(payParams.payType == 2) {
			if(!payParams.showBookPayPrompt) {
				// Whole book without confirmation: the stored price is truncated to int and sent
				// at once with type 2.
				requestPayInfo(payParams.bookId, "", "", (int)bookPrice, null, null, 2, payParams.userCpId);
			} else {
				// With confirmation, a loader is shown while the book's pay info is requested; the
				// reply arrives in onBookInfo, which builds the price prompt.
				progressDialog = new ProgressDialog(ContextHolder.getAppContext(), payContext);
				progressDialog.setup(1, ResourceHelper.getString(Strings.pay_loading_book_cache), ResourceHelper.getColor(Colors.pay_loading_text), ResourceHelper.getColor(Colors.pay_loading_background), 1);
				showPrompt(progressDialog, false);
				NovelDataManager.getInstance().requestBookPayInfo(payParams.bookId, serialId, this, payParams.importSrcCpId, true);
			}
		} else {
		 	if(payParams.singleChapterId > 0) {
		 		// Single chapter: serial and chapter ids are sent as strings, with a zero price
		 		// and type 1.
		 		requestPayInfo(payParams.bookId, Integer.toString(payParams.singleSerialId), Integer.toString(payParams.singleChapterId), 0, null, null, 1, payParams.userCpId);
		 	} else {
		 		if(showProgress) {
		 			// After a login the window opens 300 ms later through
		 			// MSG_OPEN_NOVEL_PAY_WINDOW instead of at once.
		 			sendEmptyMessageDelayed(MSG_OPEN_NOVEL_PAY_WINDOW, 300);
		 		} else {
		 			openNovelPayWindow();
		 		}
		 	}
		}
	}
	
	private void openNovelPayWindow() {
		Bundle bundle = new Bundle();
		bundle.putString("book_id", payParams.bookId);
		// The flowKey in the bundle lets the pay window reach this controller through
		// findByFlowKey.
		bundle.putLong("flowKey", flowKey);
		bundle.putInt("showChapter", payParams.currentReadSerialId);
		bundle.putInt("book_user_cp_id", payParams.userCpId);
		bundle.putInt("book_serial_num", serialId);
		Activity activityContext = FunctionWindowManager.getInstance().findActivity(125);
		// If the activity found for window 125 is a NovelProxyActivity, the window is flagged to
		// open as an activity.
		if(activityContext instanceof NovelProxyActivity)
			bundle.putBoolean("ActivityHandler.OPT_FORCE_ACTVITY_FOR_PAD", true);
		FunctionWindowManager.getInstance().openWindow(129, bundle, true, true);
	}
	
	@Override
	public void onSuccess() {
		NovelStatistics.getInstance().recordStep(62);
		
		if(pendingArgs != null && pendingArgs.length >= 4) {
			NovelStatistics.getInstance().recordStep(23);
			requestPayInfo((String)pendingArgs[0], (String)pendingArgs[1], (String)pendingArgs[2],
					(Integer)pendingArgs[3], (Map<Integer, Integer>)pendingArgs[4], (Map<Integer, Integer>)pendingArgs[5],
					(Integer)pendingArgs[6], (Integer)pendingArgs[7]);
		}
		else
			finishFlow(true, null);
	}
	
	@Override
	public void onFailure(int errCode) {
		// Error code 2 ends the flow as a user cancel (result type 1); any other code ends it with
		// result type 3.
		if(errCode == 2) {
			if(statLogger != null)
				statLogger.code("1").message("onPayFail(2)");
			finishFlow(false, new PayResult(1));			
		} else {
			if(statLogger != null)
				statLogger.code("15").message(Integer.toString(errCode));
			finishFlow(false, new PayResult(3));			
		}
	}
	
	@Override
	public void onFallback() { }

	void dismissPrompt(View v) {
		// Only the standalone dialog whose content is v gets closed, so passing another view
		// leaves prompt untouched.
		if(dialog instanceof NovelContainer) {
			((PromptContainer) dialog).dismissView(v);
		} else if(prompt != null && prompt.contentView == v) {
			prompt.dismiss();
			prompt = null;
		}
	}
	
	void showPrompt(View v, boolean cancelable) {
		if(dialog instanceof NovelContainer) {
			((PromptContainer) dialog).showView(v, cancelable);
		} else {
			// Each call creates a new dialog and keeps it in prompt for dismissPrompt.
			prompt = new NovelContentDialog(v, cancelable);
			prompt.show();
		}
	}
	
	/**
	 * May be called off the main thread; the message is queued to this Handler and handled by
	 * handlePayResult from handleMessage.
	 */
	public void onChapterUiEvent(NovelMessage msg) {
		obtainMessage(MSG_ON_PAY_RESULT, msg).sendToTarget();
	}
	
	void showPromptDialog(PromptDialog v) {
		// This controller receives the prompt's clicks and cancels, so onClick routes them by tag
		// and onCancel ends the flow.
		v.clickListener = this;
		v.cancelListener = this;
		v.build();
		showPrompt(v, true);
	}
	
	public void startFlow(PayFlowParams params, DialogHost container, PayFlowCallback cb) {
		// If a flow is already running, params is null or the book id is empty, the call does
		// nothing beyond recording step 63, and no callback fires.
		if(payParams !=  null || params == null || TextUtils.isEmpty(params.bookId)) {
			NovelStatistics.getInstance().recordStep(63);
			return;
		}
		
		payParams = params;
		dialog = container;
		callback = cb;
		flowReady = true;
		statLogger = new StatReporter(1, params.bookId).report(params.bookId, params.singleSerialId);
		statLogger.trace().log(1, params.toValues());
		// When checkBookPaid returns true, the flow has already moved on synchronously through
		// continuePayFlow.
		if(!checkBookPaid()) {
			// book info is not usable yet: fetch it (or the discount) before going on
			progressDialog = new ProgressDialog(ContextHolder.getAppContext(), payContext);
			progressDialog.setup(1, ResourceHelper.getString(Strings.pay_loading_book_info), ResourceHelper.getColor(Colors.pay_loading_text), ResourceHelper.getColor(Colors.pay_loading_background), 1);
			showPrompt(progressDialog, false);
			
			// Marks the wait, so the book-info message (type 11) in handlePayResult re-runs
			// checkBookPaid once the data arrives.
			flowReady = false;
			ChapterDataSource novelDataManager = NovelDataManager.getInstance();
			novelDataManager.addListener(this);			
			NovelInfo bookInfo = novelDataManager.getNovelInfo(payParams.bookId, 2, payParams.importSrcCpId);
			statLogger.trace().log(3, new Object[] { bookInfo == null ? false : true });
			// With no cached info the book info is requested; with info present but an unknown pay
			// mode, the discount is queried instead.
			if(bookInfo == null) {
				NovelStatistics.getInstance().recordStep(65);
				novelDataManager.requestBookInfo(new NovelInfo(payParams.bookId, payParams.importSrcCpId), 313);
			} else {
				NovelStatistics.getInstance().recordStep(66);
				payContext.getDiscountService().queryDiscount(payParams.bookId, payParams.importSrcCpId, 313);
			}
		}
	}
	
	@Override
	public void onBookInfo(String bookId, int discount, BookPayInfo paidChapter) {
		// Replies for any other book are ignored.
		if(payParams.bookId.equals(bookId)) {
			cancelPendingRequest();
			// A discount below 0 or above discountBase, or missing pay info, ends the flow with
			// result type 2 and the discount error string.
			if(discount < 0 || discount > payContext.discountBase || paidChapter == null) {
				if(statLogger != null)
					statLogger.withResult(paidChapter == null ? "16" : "17")
							  .detail("discount=" + discount + (paidChapter == null ? ",paid=null" : ""));
				finishFlow(false, new PayResult(2, 0, Strings.pay_discount_error));
			} else {
				// Only a whole-book flow gets the confirmation prompt; for other types nothing
				// follows here.
				if(payParams.payType == 2) {  // prompt buy for rest price
					PromptDialog v = new PromptDialog(ContextHolder.getAppContext(), "PROMPT_BUY");
					v.message = ResourceHelper.getString(Strings.pay_prompt_buy_message);
					LogUtils.t("NovelPayFlowController", "mPayFlowParams.bookPrice:[" + bookPrice + "]" + "discount:[" + discount + "]");

					// Example: a price of 12 gives bookPrice 1200; with discount 80 and a
					// discountBase of 100, actualPrice is floor(1200*80/100) = 960, and
					// prettyPrice formats 960/100 as "9.60".
					final int actualPrice = (int)Math.floor(bookPrice * discount / payContext.discountBase);
					final String prettyPrice = new DecimalFormat("#0.00").format(actualPrice/100.0f);
					v.detail = ResourceHelper.getString(Strings.pay_prompt_buy_price)+String.format(" %d",actualPrice)+ResourceHelper.getString(Strings.pay_price_unit)+ResourceHelper.formatString(Strings.pay_price_format, new Object[] { prettyPrice });
					v.confirmText = ResourceHelper.getString(Strings.pay_prompt_buy_confirm);
					showPromptDialog(v);
				}
			}
		}
	}

	@Override
	public void onCachedPayInfo(String bookId, BookPayInfo chapter) { }
	
	public void showNotification(String str1, String str2, String str3) {
		NotificationBar notification = new NotificationBar(str2+"\uff0c",
				str3, 3000);
		// Tapping the action closes a NovelProxyActivity found for window 125, then opens a page
		// titled with pay_notification_target.
		notification.setOnActionClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Activity activityContext = FunctionWindowManager.getInstance().findActivity(125);
				if(activityContext instanceof NovelProxyActivity)
					((NovelProxyActivity) activityContext).finishWithAnim(true, false);
				StatManager.getInstance().recordAction("H54");
				
				String title = ResourceHelper.getString(Strings.pay_notification_target);
				new PageRequest(title).withWindowType(1).withSource((byte)13).open();

			}
		});
		notification.show();
	}
	
	/**
	 * Every pay request goes through here: the arguments are saved in pendingArgs, a loader is
	 * shown, and the controller listens for the reply, which arrives as a type 16 message in
	 * handlePayResult.
	 */
	public void requestPayInfo(String bookId, String singleSerialId, String singleChapterId, int bookPrice,
			Map<Integer, Integer> originalPrice, Map<Integer, Integer> scale, int payType, int spreaderId) {
		pendingArgs = new Object[] { bookId, singleSerialId, singleChapterId, bookPrice, originalPrice, scale, payType, spreaderId };
		// The price maps are logged as their key lists only.
		statLogger.trace().log(8, new Object[] { bookId, singleSerialId, singleChapterId, bookPrice, originalPrice == null ? null : NovelUtils.toIdList(originalPrice.keySet()), payType, spreaderId });
		progressDialog = new ProgressDialog(ContextHolder.getAppContext(), payContext);
		progressDialog.setup(1, ResourceHelper.getString(Strings.pay_loading_pay_info), ResourceHelper.getColor(Colors.pay_loading_text), ResourceHelper.getColor(Colors.pay_loading_background), 1);
		showPrompt(progressDialog, false);
		NovelDataManager.getInstance().addListener(this);
		NovelDataManager.getInstance().requestBuyInfo(bookId, singleSerialId, singleChapterId, bookPrice, originalPrice, scale, payType, spreaderId);
	}
	
	public void finishFlow(boolean success, PayResult result) {
		// With payParams null a second call does nothing, so callbacks that arrive after the flow
		// has ended change nothing.
		if(payParams !=  null) {
			NovelDataManager dataMgr = NovelDataManager.getInstance();
			dataMgr.removeListener(this);
			dataMgr.removeBookInfoCallback(payParams.bookId, this);
			cancelPendingRequest();
			// Removing the key makes findByFlowKey return null for this flow from now on.
			flowsByKey.remove(flowKey);
			flowKey = 0;
			if(success) {
				NovelInfo bookToAdd = new NovelInfo();
				bookToAdd.bookId = payParams.bookId;
				bookToAdd.shelfCpId = payParams.importSrcCpId;
				bookToAdd.shelfType = 18001;
				// If the book is not found by this lookup the shelf alert is shown; a second
				// lookup decides whether the book is added to the shelf with source 311.
				NovelInfo bookOnShelf = dataMgr.getNovelInfo(bookToAdd.bookId, 0, 2);
				if(bookOnShelf == null) {
					Bundle data = new Bundle();
					data.putInt("shelf_cp_id", payParams.importSrcCpId);
					NovelSnapshotManager.getInstance().showAlert(null, ResourceHelper.getString(Strings.shelf_alert_title), ResourceHelper.getString(Strings.shelf_alert_message), data);
				}
				
				bookOnShelf = dataMgr.getNovelInfo(bookToAdd.bookId, 0, 0);
				if(bookOnShelf == null) {
					dataMgr.addToShelf(bookToAdd, 311);
				}
				
				// Stores the pay type and auto-pay choice of the finished purchase in the pay
				// record store.
				BookPayRecord paidChapter = new BookPayRecord();
				paidChapter.bookId = payParams.bookId;
				paidChapter.payType = payParams.payType;
				paidChapter.autoPay = payParams.payAuto;
				payContext.getPayRecordStore().savePayRecord(paidChapter);
				NovelStatistics.getInstance().recordStep(paidChapter.payType);
				
				// For a single chapter, the user's auto-pay choice is written back to the stored
				// book info as 1 or 0.
				if(payParams.singleChapterId > 0) {
					NovelInfo bookInfo = dataMgr.getNovelInfo(bookToAdd.bookId, 2, 0);
					if(bookInfo != null) {
						bookInfo.autoPayFlag = payParams.payAuto ? 1 : 0;
						dataMgr.updateBookInfo(bookInfo);
					}
				}
				
				if(paidChapter.payType == 2) {
					NovelSnapshotManager.getInstance().sendPayEvent(paidChapter.bookId, 4);
				}

				if(callback != null)  callback.onPaySuccess(payParams);
				NovelStatistics.getInstance().bookId = paidChapter.bookId;
				NovelStatistics.getInstance().recordStep(40);
			} else {
				// set NovelStatistics code
				NovelStatistics.getInstance().recordStep(payParams.payType);
				NovelStatistics.getInstance().serialNum = 0;
				// Login failures (5) and user cancels (1) end without any message; other failures
				// show one toast or a notification.
				if(result.resultType == 5 || result.resultType == 1) {
					NovelStatistics.getInstance().recordStep(42);
					if(statLogger != null) {
						statLogger.withResult("1");
						if(result.resultType == 5)
							statLogger.detail("TYPE_LOGIN_FAIL");
						else
							statLogger.detail("TYPE_USER_CANCELLED");
					}
				} else {
					// When offline, the network toast replaces any server message.
					if(!Apn.isNetworkConnected()) {
						Toaster.showRes(Strings.network_unavailable, 0);
						if(statLogger != null)  statLogger.code("2");
					} else {
						if(!TextUtils.isEmpty(result.message)) {
							Toaster.showText(result.message, 0);
						} else if(result.stringResId != 0) {
							Toaster.showRes(result.stringResId, 0);
						} else {
							showNotification("", ResourceHelper.getString(Strings.pay_fail_notification), ResourceHelper.getString(Strings.pay_fail_notification_action));
						}
					}
					NovelStatistics.getInstance().bookId = payParams.bookId;
					NovelStatistics.getInstance().retCode = result.protocolRetCode;
					NovelStatistics.getInstance().recordStep(41);
					if(statLogger != null)  statLogger.detail("mainResultType=" + result.resultType + 
							", protocolRetCode=" + result.protocolRetCode + ", detail=" + result.message);
				}
				if(callback != null)  callback.onPayFailure(payParams, result);
			}
			// Drops queued results that have not yet been handled, since the flow they belong to
			// is over.
			removeMessages(MSG_ON_PAY_RESULT);
			if(statLogger != null)
				statLogger.report(success ? "1" : "0");
			callback = null;
			dialog = null;
			// Clearing payParams marks the controller idle, so startFlow accepts a new flow.
			payParams = null;
			pendingArgs = null;
			statLogger = null;
		}
	}
	
	public void handlePayResult(NovelMessage msg) {
		// Results for any other book, or arriving while no flow runs, are dropped.
		if(payParams != null && payParams.bookId.equals(msg.bookId)) {
			if(msg.type == 11) {
				if(payParams.bookId.equals(msg.bookId)) {
					NovelStatistics.getInstance().recordStep(68);
					ChapterDataSource dataMgr = NovelDataManager.getInstance();
					// A book-info message matters only while startFlow is waiting for it; later
					// ones are ignored.
					if(!flowReady) {
						dataMgr.removeListener(this);
						flowReady = true;
						cancelPendingRequest();
						// If the book is still not usable, the flow fails with result type 6 after
						// logging the success flag, error code, pay type and the book's pay mode,
						// price and state.
						if(!checkBookPaid()) {
							NovelStatistics.getInstance().recordStep(69);
							if(statLogger != null) {
								StringBuilder detail = new StringBuilder().append(msg.success);
								detail.append("_").append(msg.errorCode).append("_").append(payParams.payType);
								
								NovelInfo book = dataMgr.getNovelInfo(payParams.bookId, 2, payParams.importSrcCpId);
								if(book == null)  detail.append("_null");
								else  detail.append("_").append(book.getPayMode()).append("_").append(book.price).append("_").append(book.payState);
								statLogger.code("13").message(detail.toString());
							}
							finishFlow(false, new PayResult(6, 0, Strings.pay_book_info_error));
						}
					}
				}
			} else if(msg.type == 16) {
				// Type 16 is the reply to requestPayInfo; the listener and loader are removed
				// before the code is read.
				NovelDataManager.getInstance().removeListener(this);
				cancelPendingRequest();
				if(!msg.success) {
					if(statLogger != null)
						statLogger.error(20, msg.errorCode, "WUP_REQUEST_NOVEL_PAY");
					finishFlow(false, new PayResult(2));
				} else {
					CPBookPayInfoResp payInfo = (msg.data instanceof CPBookPayInfoResp) ? (CPBookPayInfoResp)msg.data : null;
					if(payInfo == null) {
						if(statLogger != null)  statLogger.code("14").message("payRsp_null");
						finishFlow(false, new PayResult(2));
					} else {
						statLogger.trace().log(7, new Object[] {
								payInfo.retCode,
								NovelUtils.truncate(payInfo.message, 20),
								payInfo.bookId,
								payInfo.price,
								payInfo.balance,
								payInfo.discountPrice,
								payInfo.payType,
								payInfo.orderId,
								payInfo.chapterPriceMap == null ? null : NovelUtils.toIdList(payInfo.chapterPriceMap.keySet())
								});
						// Return codes 0, 1001 and 1008 count as success; 1005 goes back to login
						// and 1009 asks the user to recharge, both leaving the flow open; every
						// other code fails with result type 2.
						int payRet = payInfo.retCode;
						if(payRet == 0) {  // success
							finishFlow(true, null);
						} else if(payRet == 1005) {
							// After the new login, continueAfterLogin chooses the request again
							// instead of reusing pendingArgs.
							openLoginWindow();
						} else if(payRet == 1009) {  // balance not enough
							PromptDialog v = new PromptDialog(ContextHolder.getAppContext(), "PROMPT_RECHARGE");
							v.title = ResourceHelper.getString(Strings.pay_prompt_recharge_title);
							v.message = ResourceHelper.getString(Strings.pay_prompt_recharge_message);
							// The balance from the reply is shown after its label.
							v.detail = ResourceHelper.getString(Strings.pay_prompt_recharge_balance)+" "+payInfo.balance;
							v.confirmText = ResourceHelper.getString(Strings.pay_prompt_recharge_confirm);
							showPromptDialog(v);
							NovelStatistics.getInstance().recordStep(30);
						} else if(payRet == 1007) {
							if(statLogger != null)  statLogger.code("14").message("ECP_HASCHAPTER_PAYED");
							finishFlow(false, new PayResult(2, payRet));
						} else if(payRet == 1008) {
							finishFlow(true, null);
						} else if(payRet == 1001) {
							finishFlow(true, null);
						} else if(payRet == 1002) {
							if(statLogger != null)  statLogger.code("14").message("ECP_BOOK_CAN_NOT_BUY");
							finishFlow(false, new PayResult(2, payRet, payInfo.message));
						} else if(payRet == 1003) {
							if(statLogger != null)  statLogger.code("14").message("ECP_BOOK_HAS_NO_PRICE");
							finishFlow(false, new PayResult(2, payRet, payInfo.message));
						} else if(payRet == 1004) {
							if(statLogger != null)  statLogger.code("14").message("ECP_SYSERR");
							finishFlow(false, new PayResult(2, payRet));
						} else if(payRet == 1010 || payRet == 1011) {
							if(statLogger != null)  statLogger.code("14").message("ECP_PAY_FAILD");
							finishFlow(false, new PayResult(2, payRet, payInfo.message));
						} else if(payRet == 1012) {
							if(statLogger != null) {
								statLogger.code("14").message("ECP_PRICE_NOT_EQUAL");
								if(payParams.payType == 1 && payParams.singleSerialId > 0)
									statLogger.logPriceMismatch(payParams.singleSerialId, NovelDataManager.getInstance());
							}
							finishFlow(false, new PayResult(2, payRet));
						} else if(payRet == 1006) {
							if(statLogger != null)  statLogger.code("14").message("ECP_BOOKCHAPTER_ERR");
							finishFlow(false, new PayResult(2, payRet, payInfo.message));
						} else {  // unknown error
							if(statLogger != null)  statLogger.code("14").message("" + payRet);
							finishFlow(false, new PayResult(2, payRet));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Returns true only when cached book info allows a pay type and the flow has been continued;
	 * false means the info is missing or the pay mode is unknown, and startFlow then fetches data.
	 */
	boolean checkBookPaid() {
		NovelDataManager dataMgr = NovelDataManager.getInstance();
		NovelInfo bookInfo = dataMgr.getNovelInfo(payParams.bookId, 2, payParams.importSrcCpId);
		if(bookInfo != null) {
			// Example: a price of 12 gives bookPrice 1200, and a null price gives 0.
			bookPrice = bookInfo.price == null ? 0L : bookInfo.price.longValue() * 100L;
			serialId = bookInfo.serialNum;
			statLogger.trace().log(2, new Object[] { 10, bookPrice, serialId,
					bookInfo.payState, bookInfo.getPayMode() });
			// A supported requested type is kept; otherwise modes 1 and 3 give type 3 when no
			// chapter is set and type 1 when one is, and mode 2 gives type 2.
			if(bookInfo.supportsPayType(payParams.payType)) {
				continuePayFlow();
				return true;
			} else {
				switch(bookInfo.getPayMode()) {
				case 1:
				case 3:
					if(payParams.singleChapterId == 0)
						payParams.payType = 3;
					else
						payParams.payType = 1;
					continuePayFlow();
					return true;
				case 2:
					payParams.payType = 2;
					continuePayFlow();
					return true;
				default:
					NovelStatistics.getInstance().recordStep(67);
				}
			}
		} else {
			statLogger.trace().log(2, new Object[] { 20 });
		}
		return false;
	}

	/**
	 * Registers the flow's key and then reaches an account: when isWXAccount is true the
	 * PROMPT_WX2QQ prompt is shown, a logged-out user gets the login window, and anyone else
	 * continues at once.
	 */
	void continuePayFlow() {
		NovelStatistics.getInstance().recordStep(64);
		NovelStatistics.getInstance().bookId = payParams.bookId;
		
		if(payParams.payType == 2) {
			int chapterCount = NovelDataManager.getInstance().getBookChapterCount(payParams.bookId);
			// For whole-book statistics the price is the floor of chapter count times bookPrice
			// over discountBase.
			NovelStatistics.getInstance().price = (int) Math.floor(chapterCount * bookPrice / payContext.discountBase);
			NovelStatistics.getInstance().serialNum = serialId;
		}
		
		// The key is assigned before any prompt or login, so the pay window opened later can carry
		// it.
		flowKey = ++sequence;
		flowsByKey.put(flowKey, this);
		AccountManager account = AccountManager.getInstance();
		statLogger.trace().log(4, new Object[] {account.isLoggedIn(), account.getCurrentAccount().isWXAccount(), account.getCurrentAccount().getQQorWxId()});
		if(account.getCurrentAccount().isWXAccount()) {
			PromptDialog v = new PromptDialog(ContextHolder.getAppContext(), "PROMPT_WX2QQ");
			v.confirmText = ResourceHelper.getString(Strings.pay_prompt_wx2qq_confirm);
			v.title = ResourceHelper.getString(Strings.pay_prompt_wx2qq_title);
			v.message = ResourceHelper.getString(Strings.pay_prompt_wx2qq_message);
			showPromptDialog(v);
		} else {
			if(!account.isLoggedIn()) {
				openLoginWindow();
			} else {
				continueAfterLogin(false);
			}
		}
	}
	
	void openLoginWindow() {
		NovelStatistics.getInstance().recordStep(71);
		// This listener is removed again in continueAfterLogin or onLoginFailed.
		AccountManager.getInstance().addLoginListener(this);
		Bundle data = new Bundle();
		data.putInt(ResourceHelper.getString(Strings.login_window_int_key), ResourceHelper.getInteger(Integers.login_window_int_value));
		data.putBoolean(ResourceHelper.getString(Strings.login_window_flag_key), false);
		FunctionWindowManager.getInstance().openWindow(106,
				data, true, true);
	}
	
	void cancelPendingRequest() {
		// Does nothing when no loader is shown, so callers may call it at any time.
		if(progressDialog != null) {
			progressDialog.cancel();
			dismissPrompt(progressDialog);
			progressDialog = null;
		}
	}
	
	public void onLoginFailed(int errorCode, String errorMsg) {
		NovelStatistics.getInstance().recordStep(72);
		AccountManager.getInstance().removeLoginListener(this);
		// A failed login ends the flow with result type 5, which finishFlow reports without a
		// toast.
		finishFlow(false, new PayResult(5));
	}
	
	public void onLoginSuccess() {
		continueAfterLogin(true);
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_ON_PAY_RESULT:
			handlePayResult((NovelMessage) msg.obj);
			break;
		case MSG_OPEN_NOVEL_PAY_WINDOW:
			openNovelPayWindow();
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Any cancel ends the flow as a user cancel; for a PromptDialog its tag is logged first
		// and its view is dismissed.
		if(dialog instanceof PromptDialog) {
			Object tag = ((PromptDialog) dialog).tag;
			if(statLogger != null && tag != null)  statLogger.code("1").message(tag.toString());
			dismissPrompt((View)dialog);
		}
		finishFlow(false, new PayResult(1));
	}
	
	@Override
	public void onClick(View v) {
		// Clicks after the flow has ended are ignored. PROMPT_BUY sends the whole-book request
		// with price 0, PROMPT_RECHARGE hands off to the share helper, whose result comes back in
		// onSuccess or onFailure, and PROMPT_WX2QQ opens login.
		if(payParams != null && v instanceof PromptDialog) {
			dismissPrompt(v);
			PromptDialog dialog = (PromptDialog)v;
			if("PROMPT_BUY".equals(dialog.tag)) {
				requestPayInfo(payParams.bookId, "", "", 0, null, null, 2, payParams.userCpId);
				NovelStatistics.getInstance().recordStep(21);
			} else if("PROMPT_RECHARGE".equals(dialog.tag)) {
				NovelStatistics.getInstance().recordStep(22);
				NovelShareHelper.getInstance().share(FunctionWindowManager.getInstance().getCurrentActivity(), this, payParams.userCpId);  // go to buy coin
			} else if("PROMPT_WX2QQ".equals(dialog.tag)) {  // login by qq
				openLoginWindow();
			}
		}
	}
}
