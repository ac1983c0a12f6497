/*
 * Records novel reading sessions and keeps them in a store of read actions, then uploads them.
 * record is called as pages are shown and keeps one in-memory session for a single book: its
 * wall-clock and elapsed start times, the distinct chapter serials counted as read, and the last
 * serial seen. Switching books, or calling flushIfSameBook, writes the session as one record. It
 * also caps the store near 100 rows and sends all stored records to the requester, clearing the
 * store after the upload call.
 */
package com.tencent.mtt.external.novel.engine;

import android.os.SystemClock;
import android.text.TextUtils;

import com.tencent.common.http.Apn;
import com.tencent.common.imagecache.datasource.DataSource;
import com.tencent.common.imagecache.core.datasource.DataSubscriber;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.browser.db.user.UserReadAction;
import com.tencent.mtt.common.dao.async.AsyncQuery;
import com.tencent.mtt.external.novel.base.data.NovelQuanRequester;
import com.tencent.mtt.external.novel.base.data.ReadActionStore;
import com.tencent.mtt.external.novel.base.model.ReadActionRecord;
import com.tencent.mtt.external.novel.engine.NovelDbHelper.BeanConverter;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

import java.util.ArrayList;
import java.util.HashSet;

public class NovelReadActionDataManager {

	/**
	 * An empty bookId means no session is open.
	 */
	String bookId = "";
	long startTime;
	long startElapsedTime;
	final HashSet<Integer> serialIds = new HashSet<Integer>();
	int lastSerialId = 0;
	/**
	 * Set once a valid page of the current session has been recorded; it decides whether reaching
	 * a chapter's last page counts.
	 */
	boolean hasRecord = false;
	
	ReadActionStore readActionStore = null;
	NovelQuanRequester requester = null;

	public NovelReadActionDataManager(ReadActionStore readActionStore,NovelQuanRequester requester) {
		this.readActionStore = readActionStore;
		this.requester = requester;
		
		// 版本号变化时记录新版本，低于该版本的阅读记录清空
		int versionCompare = "6702425".compareTo(NovelInterfaceImpl.getInstance().sContext.settings.getReadActionVersion());
		if(versionCompare != 0){
			if(versionCompare > 0){
				deleteOldReadActions();
			}
			NovelInterfaceImpl.getInstance().sContext.settings.setReadActionVersion("6702425");
		}
	}

	private void insertRecord(ReadActionRecord rec) {
		// The count query and the insert below are issued together; the insert does not wait for
		// the count callback.
		queryReadActionCount().subscribe(new DataSubscriber<Long>() {
			@Override
			protected void onResult(final DataSource<Long> task) {
				Long result = task.getResult();
				LogUtils.t("NovelReadActionDataManager", "insertNovelReadActionAsync queryNovelReadActionCount result:" + result);
				// Each insert removes at most one record, the first returned by the
				// earliest-records query, so the store stays near 100 rows rather than being
				// trimmed in one pass.
				if (result != null && result > 100) {
					readActionStore.queryEarliestReadActions().subscribe(new DataSubscriber<ArrayList<UserReadAction>>() {
						@Override
						protected void onResult(DataSource<ArrayList<UserReadAction>> task) {
							ArrayList<UserReadAction> lst = task.getResult();
							if (lst != null && lst.size() > 0) {
								readActionStore.deleteReadAction(lst.get(0));
							}
						}

						@Override
						protected void onFailure(DataSource<ArrayList<UserReadAction>> task) {
						}
					});
				}
			}

			@Override
			protected void onFailure(DataSource<Long> task) {
			}
		});

		LogUtils.t("NovelReadActionDataManager", "insertNovelReadActionAsync " + rec);
		readActionStore.insertReadAction(rec);
	}

	/*
	 * 将内存中的阅读记录刷入数据库中
	 */
	private void flushRecords() {
		if (!serialIds.isEmpty()) {
			ReadActionRecord rec = new ReadActionRecord();
			// Elapsed realtime is used so changes to the wall clock do not distort duration;
			// integer division truncates, so 90,500 ms gives 90 seconds.
			rec.duration = (SystemClock.elapsedRealtime() - startElapsedTime) / 1000;
			rec.date = com.tencent.mtt.base.utils.DateUtils.getDateString(0, "yyyyMMdd");
			rec.bookId = bookId;
			rec.chapterCount = serialIds.size();
			rec.startTime = startTime / 1000;
			rec.lastSerialId = lastSerialId;
			insertRecord(rec);
			reportReadActions();
		}
		// The reset runs even when no chapter was counted, so a session without a counted chapter
		// is discarded without a record.
		bookId = "";
		startTime = 0;
		startElapsedTime = 0;
		serialIds.clear();
		lastSerialId = 0;
		hasRecord = false;
	}

	private AsyncQuery queryReadActionCount() {
		return readActionStore.queryReadActionCount();
	}

	public void reportReadActions() {
		readActionStore.queryReadActions().subscribe(new DataSubscriber<ArrayList<UserReadAction>>() {
			@Override
			protected void onResult(DataSource<ArrayList<UserReadAction>> task) {
				ArrayList<ReadActionRecord> recordList = BeanConverter.convertList(task.getResult(), new ArrayList<ReadActionRecord>());
				if (recordList != null) {
					LogUtils.t("NovelReadActionDataManager", "reportUserReadAction: " + recordList.size());
					if (recordList.size() > 0 && Apn.isNetworkConnected()) {
						requester.uploadReadActions(recordList);
						// The store is cleared right after uploadReadActions returns, whatever the
						// upload's outcome, so each record is sent once.
						deleteOldReadActions();
					}
				}
			}

			@Override
			protected void onFailure(DataSource<ArrayList<UserReadAction>> task) {
			}
		});
	}

	/**
	 * The book id comparison ignores case, as it does in record.
	 */
	public void flushIfSameBook(String bid) {
		if (!TextUtils.isEmpty(bid) && bid.equalsIgnoreCase(bookId)) {
			flushRecords();
		}
	}

	/**
	 * 记录每次阅读的数据
	 */
	public void record(String bid, int serialId, int total, int index) {
		LogUtils.t("NovelReadActionDataManager", "record(" + bid + ", " + serialId + ", " + total + ", " + index + ")");
		if (!TextUtils.isEmpty(bid)) {
			// A different book closes the open session before the new one starts.
			if (!TextUtils.isEmpty(bookId) && !bookId.equalsIgnoreCase(bid)) {
				flushRecords();
			}

			if (TextUtils.isEmpty(bookId)) {
				bookId = bid;
				startTime = System.currentTimeMillis();
				startElapsedTime = SystemClock.elapsedRealtime();
			}

			// Non-positive values still open a session but do not count a chapter or set
			// hasRecord.
			if (serialId > 0 && total > 0 && index > 0) {
				// A chapter counts on its first page, or on its last page if an earlier page was
				// recorded in this session. With total 5, index 1 counts; a session opening at
				// index 5 does not, but index 3 followed by index 5 does.
				if (index == 1 || (index > 1 && index == total && hasRecord)) {
					serialIds.add(serialId);
				}
				lastSerialId = serialId;
				hasRecord = true;
			}

			LogUtils.t("NovelReadActionDataManager","添加阅读记录 bookid=" + bookId + ", serialCount=" + serialIds.size());
		}
	}

	void deleteOldReadActions() {
		readActionStore.clearReadActions();
	}

}
