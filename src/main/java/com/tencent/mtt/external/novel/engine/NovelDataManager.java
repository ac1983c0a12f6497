/*
 * Singleton manager for a novel reader's offline chapter caching, paid-chapter checks, shelf sync
 * and payment configuration, built on ChapterDataSource and its shared fields (workHandler,
 * postHandler, dbHelper, messageSender, pendingInfo, the dialogs, offlineTasks, abandonedBooks,
 * bookSessions). Server replies arrive in onDataResponse, which switches on msg.type, updates
 * shelf, cache or session state, and often posts a numbered work message. handleMessage dispatches
 * those numbers (101–113) to handlers such as handleContentOffline and handleContentSaveCallback.
 * A cache download runs purchase check, then prompt dialog, then startBookCache, then
 * startOfflineTask, and progress returns as save callbacks that update CacheInfo records in
 * NovelOfflineManager. Book pay info is collected in BookSession objects whose state bits 1 and 2
 * must both be set before callbacks fire.
 */
package com.tencent.mtt.external.novel.engine;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.tencent.common.http.Apn;
import com.tencent.common.imagecache.datasource.BaseDataSubscriber;
import com.tencent.common.imagecache.datasource.DataSource;
import com.tencent.common.utils.DBUtils;
import com.tencent.common.utils.FileUtils;
import com.tencent.common.utils.LogUtils;
import com.tencent.common.utils.StringUtils;
import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.res.MttResources;
import com.tencent.mtt.base.stat.StatManager;
import com.tencent.mtt.base.task.Task;
import com.tencent.mtt.base.ui.MttToaster;
import com.tencent.mtt.base.utils.SdcardUtils;
import com.tencent.mtt.base.window.WindowHost;
import com.tencent.mtt.browser.db.user.NovelShelfActionBean;
import com.tencent.mtt.browser.pay.MidasPayInfo;
import com.tencent.mtt.browser.setting.manager.UserSettingManager;
import com.tencent.mtt.external.novel.base.MTT.CPUserPayRecord;
import com.tencent.mtt.external.novel.base.MTT.ChapPayInfo;
import com.tencent.mtt.external.novel.base.MTT.GetBuyRecordRsp;
import com.tencent.mtt.external.novel.base.MTT.GetShelfDataRsp;
import com.tencent.mtt.external.novel.base.MTT.NovelMidasConfig;
import com.tencent.mtt.external.novel.base.MTT.OptContentRsp;
import com.tencent.mtt.external.novel.base.MTT.QuanInfo;
import com.tencent.mtt.external.novel.base.MTT.QuanPostInfo;
import com.tencent.mtt.external.novel.base.MTT.getWenXueBookDiscountResp;
import com.tencent.mtt.external.novel.base.MTT.userBookDiscount;
import com.tencent.mtt.external.novel.base.data.CacheTask;
import com.tencent.mtt.external.novel.base.data.ChapterDataSource;
import com.tencent.mtt.external.novel.base.data.ContentRequest;
import com.tencent.mtt.external.novel.base.data.NovelCallbackInfo;
import com.tencent.mtt.external.novel.base.data.NovelMessage;
import com.tencent.mtt.external.novel.base.data.NovelQuanRequester;
import com.tencent.mtt.external.novel.base.data.PrefetchCallback;
import com.tencent.mtt.external.novel.base.model.BookPayInfo;
import com.tencent.mtt.external.novel.base.model.CacheInfo;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.base.model.ShelfAction;
import com.tencent.mtt.external.novel.base.stat.NovelStatEvent;
import com.tencent.mtt.external.novel.base.stat.NovelStatLogger;
import com.tencent.mtt.external.novel.base.stat.NovelStatistics;
import com.tencent.mtt.external.novel.base.stat.NovelUtils;
import com.tencent.mtt.external.novel.base.stat.trace.StatEvent;
import com.tencent.mtt.external.novel.base.ui.DialogCallback;
import com.tencent.mtt.external.novel.base.ui.ProgressDialog;
import com.tencent.mtt.external.novel.base.ui.PromptDialog;
import com.tencent.mtt.external.novel.base.utils.ChapterUtils;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.inhost.db.NovelInfoMapper;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.novel.stat.StatReporter;
import com.tencent.mtt.external.res.NovelColors;
import com.tencent.mtt.external.res.NovelStrings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Stack;

/**
 * 小说数据管理,书库、获内容、网络交互等会触发操作
 *
 */
@SuppressLint("UseSparseArrays")
public class NovelDataManager extends ChapterDataSource {
    /**
     * Single shared instance; created lazily by getInstance under the class lock and never reset
     * in this class.
     */
    static NovelDataManager instance=null;

    /**
     * Last pay configuration built from a successful type-26 reply. It stays set afterwards, so a
     * later failed reply hands callers the previous configuration instead of the fixed defaults.
     */
    public MidasPayInfo    midasPayInfo = null;
	/**
	 * Sequence used as the callback id for requestMidasPayInfo. It is pre-incremented, so the
	 * first id is 1; the reply echoes it back as msg.callbackId.
	 */
	public int             callbackSeq = 0;
    /**
     * Opaque value sent with every pay-config request and replaced by the value carried in each
     * successful reply.
     */
    public String          midasExtra = "";
	/**
	 * Callbacks waiting for a pay-config reply, keyed by callbackSeq. Each entry is removed when
	 * its reply arrives, whether or not the reply succeeded.
	 */
	public HashMap<Integer, PayInfoCallback> pendingCallbacks = new HashMap<Integer, PayInfoCallback>();

    // 分层使用的管理类
    private NovelReadActionDataManager readActionManager = null;
    /**
     * Created on first use by getQuanManager; the constructor calls it, so it is non-null once the
     * instance exists.
     */
    private NovelQuanDataManager quanManager = null;

    /**
     * Receives the pay configuration when a type-26 reply is handled. It is called at most once
     * per request, because the entry is removed before dispatch.
     */
    public interface PayInfoCallback {
        void onPayInfo(MidasPayInfo payInfo);
    }

    /**
     * Private so that only getInstance creates the object. The quan manager is built eagerly so
     * later getters never see null.
     */
    private NovelDataManager() {
        super(NovelInterfaceImpl.getInstance().sContext);

        getQuanManager();
    }

    /**
     * Synchronized so that concurrent first calls cannot build two managers.
     */
    public static synchronized NovelDataManager getInstance() {
        if (instance==null) {
            instance = new NovelDataManager();
        }
        return instance;
    }

    /**
     * Opens default_user.db by path and deletes, one by one, the tb_bookinfo rows that match each
     * book's where clause from dbHelper. The deletes run without a transaction and every exception
     * is swallowed, so a failure part-way leaves the earlier deletes in place and the method just
     * returns. An empty collection deletes nothing.
     */
    protected void deleteDefaultUserNovelList(Collection<NovelInfo> list){
		LogUtils.t("NovelDataManager", "deleteDefaultUserNovelList...");	

		// Resolves the default database file through the app context rather than the novel
		// context, so the path does not depend on the current user.
		File dbFile = ContextHolder.getAppContext().getDatabasePath("default_user.db");
		SQLiteDatabase readDb = null;
		Cursor c = null;

		try {
		    // openDatabase returning null (for example when the file does not exist) ends the
		    // method with nothing deleted.
		    readDb = DBUtils.openDatabase(dbFile.getAbsolutePath());
            if( readDb == null)
                return;

		    if( TextUtils.isEmpty("tb_bookinfo")){
		        return;
		    }

		    // 从缺省库中删除这些书
		    if (DBUtils.existTable(readDb, "tb_bookinfo")) {		
		        try {
		            c = null;
		            // The catch sits outside the loop, so an exception on one book skips the
		            // deletes for every book after it.
		            for( NovelInfo info : list ){
		                readDb.delete("tb_bookinfo", dbHelper.buildInfoWhereClause(info), null);
		            }
		        }catch(Exception e){        	        	
		        }finally{
		        	if(c != null)
		        		c.close();
		        }
		    }

        } catch (Exception e) {	    	
        } finally {
        	// Closing in finally releases the handle on every path, including the early returns
        	// above; a failing close is ignored.
        	if( readDb != null){
        		try{
        			readDb.close();
        		} catch(Exception e){        			
        		}		            
	        }			
		}
		LogUtils.t("NovelDataManager", "deleteDefaultUserNovelList... end!");	    
    }
	
	/**
	 * Reads every row of tb_bookinfo in the default database into NovelInfo objects through
	 * NovelInfoMapper.fromCursor and returns them; it writes nothing and the user id is not
	 * consulted. The result is empty when the database cannot be opened, the table is absent or
	 * the query throws. It is partial when mapping a row throws part-way, because the rows added
	 * before the failure are kept.
	 */
	protected ArrayList<NovelInfo> copyDefaultDataToCurrentUser(String novelUserId){
		LogUtils.t("NovelDataManager", "copyDefaultDataToCurrentUser...");	
		
	    ArrayList<NovelInfo> retList  = new ArrayList<NovelInfo>();

		// 从缺省库中取出书
		File dbFile = ContextHolder.getAppContext().getDatabasePath("default_user.db");		
		SQLiteDatabase readDb = null;
		Cursor c = null;
		try {		    
		    readDb = DBUtils.openDatabase(dbFile.getAbsolutePath());
            if( readDb == null)
                return retList;

		    if( TextUtils.isEmpty("tb_bookinfo")){
		        return retList;
		    }
		    
		    // 查询缺省库
		    if (DBUtils.existTable(readDb, "tb_bookinfo")) {	    	
				try {
					// Plain query with no selection, ordering or limit, so it returns all columns
					// of all rows.
					c = readDb.query(false, "tb_bookinfo", null, null, null, null, null, null, null);
					// An empty cursor skips the loop; moveToFirst followed by isAfterLast walks
					// each row exactly once.
					if( c != null && c.getCount() > 0){
						c.moveToFirst();
	                    while( !c.isAfterLast()){
	                    	retList.add(NovelInfoMapper.fromCursor(c));
	                    	c.moveToNext();
	                    }
					}
				}catch(Exception e){
				}finally{
					if( c != null){
						c.close();
					}
				}
	        }

        } catch (Exception e) {	    
        } finally {
        	if( readDb != null){
        		try{
        			readDb.close();
        		} catch(Exception e){
        			
        		}		            
	        }	
		}
		LogUtils.t("NovelDataManager", "copyDefaultDataToCurrentUser... end!");
	    return retList;	    
    }
    /**
     * Runs storage checks in a fixed order and stops at the first that fails: sdcard present,
     * cache dir non-null, cache dir exists, enough free space, writable. Each failure shows a
     * toast, reports a NovelStatEvent step and a logger code ("10" to "14") and returns false.
     * Only when all five pass does the method return true.
     */
    private boolean checkSdcardForCache(NovelInfo info, int totalCount, NovelStatLogger logger){
        boolean isSdcardOk = false;
        
        if (!SdcardUtils.hasSdcard()) {
            // 无sdcard
            MttToaster.show(NovelStrings.sdcardMissing, 1);
            new NovelStatEvent(info).step(Integer.valueOf(13)).report("fail");
            logger.code("10").report("0");
        } else {
            // 判断sdcard空间
            LogUtils.t("NovelDataManager", "novelpiling startBookCache sdcard exist");
            
        	File cacheDir = host().storage.getCacheDir();
        	
            if( cacheDir == null ){
                // 无存储路径
                MttToaster.show(NovelStrings.cacheDirUnavailable, 1);
                new NovelStatEvent(info).step(Integer.valueOf(15)).reason("cacheDir_null").report("fail");
                logger.code("11").report("0");
            }else{
                LogUtils.t("NovelDataManager", "novelpiling startBookCache sdcard locked");
            
                if (!cacheDir.exists()){
                	// 无存储路径
                    MttToaster.show(NovelStrings.cacheDirUnavailable, 1);
                    new NovelStatEvent(info).step(Integer.valueOf(15)).reason("cacheDir_no_exsit").report("fail");
                    logger.code("12").report("0");
                }else{

                    LogUtils.t("NovelDataManager", "novelpiling startBookCache sdcard space");
                    
                    // The space needed grows with the number of chapters to cache, as computed by
                    // NovelCacheEngine.getRequiredSpace.
                    long needSpace = NovelCacheEngine.getRequiredSpace(totalCount);
                    long leftSpace = FileUtils.getSdcardFreeSpace(cacheDir.getAbsolutePath());
                    // Free space is measured on the volume holding the cache directory, not on a
                    // default sdcard path.
                    if (leftSpace < needSpace)
                    {
                        // 空间不足
                        MttToaster.show(NovelStrings.sdcardSpaceNotEnough, 1);
                        // The ext_msg detail joins storage info, free bytes and needed bytes with
                        // commas, so the report shows how large the shortfall was.
                        new NovelStatEvent(info).step(Integer.valueOf(14)).extra("ext_msg", NovelStatEvent.storageInfo(host()) + "," + leftSpace + "," + needSpace, true).report("fail");
                        logger.code("13").report("0");
                    }
                    else{
                        LogUtils.t("NovelDataManager", "novelpiling startBookCache sdcard space ok");
                        
                        if( host().storage.canWrite() == false){
                            //sdcard 不可写
                            MttToaster.show(NovelStrings.sdcardNotWritable, 1);
                            new NovelStatEvent(info).step(Integer.valueOf(15)).reason("isSdCardCanWrite").extra("ext_msg", NovelStatEvent.storageInfo(host()), true).report("fail");
                            logger.code("14").report("0");
                        }else{
                            LogUtils.t("NovelDataManager", "novelpiling startBookCache sdcard can write");
                            isSdcardOk = true;
                        }
                    }
                }
            }
        }
        return isSdcardOk;
    }

    /**
     * Handles the payed-chapter reply for a book pay-info session (fetchAction 301). It always
     * sets bit 2 first, so the session can complete even when the reply failed. On success it
     * collects the serial ids flagged isPayed into a set, encodes them with
     * ChapterUtils.encodeChapters into a new BookPayInfo and stores it on the session. A null list
     * or a failed reply sets state to -1 instead.
     */
    private void handlePayedChaptersResult(NovelMessage r)
    {
    	BookSession session = (BookSession) bookSessions.get(r.bookId);
        if (session != null)
        {
            // Bit 2 marks the pay-info half of the session as answered; bit 1 is set by the
            // discount reply (type 17).
            session.state |= 2;
            if (r.success)
            {
				ArrayList infos = (ArrayList) r.data;
                if (infos != null)
                {
                    // A set drops duplicate serial ids before encoding, e.g. replies for 3, 3, 5
                    // encode as {3, 5}.
                    HashSet<Integer> payedChapters = new HashSet<Integer>();
                    for (ChapPayInfo payInfo : (ArrayList<ChapPayInfo>) infos)
                    {
                        if (payInfo.isPayed)
                            payedChapters.add(payInfo.serialId);
                    }
                    BookPayInfo payInfo = new BookPayInfo();
                    payInfo.bookId = r.bookId;
                    payInfo.payedChapters = ChapterUtils.encodeChapters(payedChapters);
                    session.payInfo = payInfo;
                }
                else
                {
                    LogUtils.t("NovelDataManager", "TYPE_GET_PAYED_PAY success=true bookId=" + r.bookId + " chapPayInfos=null -> GetBookInfoSession.RSP_FAILED");

                    // -1 has every bit set, so (state & 3) == 3 holds and notifyBookSessionDone
                    // completes the session at once, with whatever payInfo and discount it already
                    // has.
                    session.state = -1;

                    new StatReporter(1, r.bookId).code("12");
                }
            }
            else
            {
                LogUtils.t("NovelDataManager", "TYPE_GET_PAYED_PAY success=false bookId=" + r.bookId + " -> GetBookInfoSession.RSP_FAILED");

                session.state = -1;

                new StatReporter(1, r.bookId).error(22, r.errorCode, "WUP_REQUEST_WX_CHAPS_PAYED");
            }
            // Only completes the session when the discount reply has also set bit 1, or when the
            // state is -1.
            notifyBookSessionDone(session);
        }
    }

    /**
     * 校验未读章节的离线缓存是否连续，无需校验时直接发送msg
     * @param info  小说数据
     * @param msg 校验完成后的回调消息
     * @param fromType 来源类型
     */
    public Task verifyCacheForDownload(NovelInfo info, Message msg, Integer fromType){
        if (info != null ){

            int readSid = info.getReadSerialId();

            //查询 “当前位置”
            CacheInfo offLineInfo = NovelOfflineManager.getInstance().getCacheInfo(info.bookId);
            int curSid =0;
            if (offLineInfo != null){
            	if(info.copyRightCpId == 0) curSid = offLineInfo.curSerialId;
            	else curSid = offLineInfo.cpCurSerialId;
            }	
            
            // Trace record 8 captures the read, cache and total positions that drive the branch
            // below.
            new StatReporter(7, info.bookId).trace().log(8, new Object[]{readSid, curSid, info.serialNum, info.copyRightCpId, offLineInfo});

            if (readSid <= curSid && readSid <= info.serialNum){
	            LogUtils.t("NovelDataManager", "novelpiling 需要校验未读章节的离线缓存 readSid=" + readSid+ ", curSid="+ curSid+ ", serialNum="+ info.serialNum);
	            // Params kind 3 carries the read and cache positions and the caller's fromType
	            // into the verification task.
	            CacheTask.Params params = new CacheTask.Params(3);
	            params.readSerialId = readSid;
	            params.curSerialId = curSid;
	            params.fromType = fromType;
	            
				Map<Integer, Integer> paidSerials = new HashMap<Integer, Integer>();
				boolean paid = false;
				// Zero flag passed through unchanged to verifyCache.
				final int flag = 0;
	
				// Whole-book pricing counts as paid only when a purchase record exists in
				// host().payInfos(). Per-chapter pricing instead lists the serial ids stored by
				// the type-18 reply in payedSerialIds. A free book passes paid=false and an empty
				// map.
				if (info.bookPrice!=null && info.bookPrice>0){
					paid = (host().payInfos().getPayInfo(info.bookId)!=null); 
				}else if(info.chapterPrice!=null && info.chapterPrice>0){
					
					ArrayList sids = (ArrayList) payedSerialIds.get(info.bookId);
					if( sids != null && sids.size()>0 ){
						for(Integer sid : (ArrayList<Integer>) sids){
							// Only the keys matter here; each bought serial id maps to 0.
							paidSerials.put(sid, 0);
						}
					}			
				}
				
				// The empty stack collects the gaps found, and msg with its target handler is what
				// verifyCache uses for the reply.
				return NovelCacheEngine.getInstance().verifyCache(info, new Stack<Integer>(), paid, 
												paidSerials, msg.getTarget(), msg, flag, params);
            }
            LogUtils.t("NovelDataManager", "novelpiling 无需校验未读章节的离线缓存 readSid=" + readSid+ ", curSid="+ curSid+ ", serialNum="+ info.serialNum);

        }else{
            LogUtils.t("NovelDataManager", "novelpiling 无效参数 verifyCacheForDownload("+info+", "+msg+", "+fromType+")");
        }
        
        // Reached when info is null or no check is needed, so the follow-up work still runs
        // without a verification pass.
        msg.sendToTarget();
        
        return null;
    }

    /**
     * 获取书籍的圈子帖子信息
     */
	public QuanPostInfo getBookQuanPostInfos(int serialId, NovelInfo info, boolean recoverCurrent, boolean refresh, boolean recoverAll){
		// info must be non-null, since its fields are read for the log before delegating to the
		// quan manager.
		LogUtils.t("NovelDataManager", "getBookQuanPostInfos(" + serialId + ", " + info.bookId  +"|"+ info.bookName + ", " + recoverCurrent + ", " + refresh + ", " + recoverAll + ")");
    	return getQuanManager().getBookQuanPostInfos(serialId, info, recoverCurrent, refresh, recoverAll);
    }

    public void showView(View v)
    {
        // Shows the view only when the current dialogHost implements DialogCallback; with any
        // other host or none, the call does nothing.
        if ( this.dialogHost != null && this.dialogHost instanceof DialogCallback ) {
            ((DialogCallback)dialogHost).showDialogView(v,  true);
        }
    }
    
    public PromptDialog createDownloadPrompt(View.OnClickListener listener, DialogInterface.OnCancelListener cancelListener,
            final NovelInfo info, final Stack<Integer> chapStack)
    {
        // The tag string is the one the click listener in showBookOfflineDialog checks before
        // starting a download.
        PromptDialog dlg = new PromptDialog(ContextHolder.getAppContext(), "PROMPT_DOWNLOAD");

        dlg.title = MttResources.getString(NovelStrings.downloadPromptTitle);
        // The size line estimates 5 KB per chapter: 200 chapters give 200 * 1024 * 5 = 1,024,000
        // bytes. chapStack must be non-null.
        dlg.message = String.format(MttResources.getString(NovelStrings.downloadPromptChapters), Integer.valueOf(info.serialNum), Integer.valueOf(chapStack.size())) + "\n" + MttResources.getString(NovelStrings.downloadPromptSize)
                + " " + StringUtils.getSizeString(chapStack.size() * 1024 * 5)
                + "\n\n" + MttResources.getString(NovelStrings.downloadPromptTip);
        // Not cancelable by outside touches, so the user has to press the confirm or cancel
        // action.
        dlg.cancelable = false;
        dlg.confirmText = MttResources.getString(NovelStrings.downloadPromptConfirm);
        dlg.clickListener = listener;
        dlg.cancelListener = cancelListener;

        dlg.build();
        return dlg;
    }
    
	/**
	 * Starts or resumes the offline caching of a book and returns false only when the storage
	 * checks fail. The chapter count for the space check is the stack size, or serialNum when the
	 * stack is null or empty. It resets missing or idle cache info, adds the book to the shelf
	 * when it is absent, and picks an offline action from the cache header and cache info. Finally
	 * it records the running task and pushes dialog states 3 then 2.
	 */
	public boolean startBookCache(final NovelInfo info, final Stack<Integer> chapStack)  {
        LogUtils.t("NovelDataManager", "novelpiling startBookCache info:" +info);
		final NovelStatLogger statLog = new StatReporter(7, info.bookId).book( info.bookId, 0, info.copyRightCpId );
		statLog.trace().log(1, new Object[]{info.copyRightCpId, NovelUtils.joinIds(chapStack, true), info.serialNum, info.getReadSerialId()});

		// 判断sdcard空间
		int count = 0;
		// Example: a stack of 12 ids checks space for 12 chapters; a null stack on a 300-chapter
		// book checks space for 300.
		if (chapStack!= null && !chapStack.isEmpty()){
			count = chapStack.size();
		}else{
			count = info.serialNum;
		}
		
		if(checkSdcardForCache(info, count, statLog) == false){
			return false;			
		}
		
        //查询是否有缓存信息
		boolean cached = false;
		CacheInfo cacheInfo = NovelOfflineManager.getInstance().getCacheInfo(info.bookId);
		// cached records whether cache info existed before the reset below, and the branch choice
		// later depends on that prior state.
		if(cacheInfo != null){cached = true;}
	
		
		LogUtils.t("NovelDataManager", "startBookCache novelCache:"+ cacheInfo);
		
		// Short-circuit order matters: state is read only when cacheInfo is non-null. Resetting
		// also covers an existing record whose state is 0.
		if (cached == false || cacheInfo.state == 0){
			NovelOfflineManager.getInstance().resetCacheInfo(info.bookId, info.serialNum, info.copyRightCpId);
		}
			
		// Lookup with mode 0 on the book's shelf cp id; a null result means the book is not on
		// that shelf.
		if ( getNovelInfo(info.bookId,0,info.shelfCpId)==null ){
	
			// 小说不在书架上时先加入书架
			this.addToShelf(info, 311);
			Bundle data = new Bundle();
			// The shelf cp id travels with the notice so the dialog layer knows which shelf
			// received the book.
			data.putInt("shelf_cp_id", info.shelfCpId);
			host().dialogs().showMessage(null, MttResources.getString(NovelStrings.addedToShelfTitle),MttResources.getString(NovelStrings.addedToShelfMessage), data);
		}
	
		// 判断是否已有缓存头
		boolean hasHeader = NovelCacheEngine.getInstance().hasCacheHeader(info.bookId, 3);
	
		LogUtils.t("NovelDataManager", "novelpiling startBookCache existHeader:"+ hasHeader);
	
		statLog.trace().log(1, new Object[]{hasHeader ,cached ,info.copyRightCpId, info.shelfCpId});	
	
		if (!hasHeader ) {
			LogUtils.t("NovelDataManager", "startBookCache info.mCopyRightCpId:"+  info.copyRightCpId);
			
			NovelCacheEngine.getInstance().createCacheHeader(info);
			
			if (info.copyRightCpId > 0){
				info.cacheStack = chapStack;
			}	
			startOfflineTask(info, 106);
		}else{
			LogUtils.t("NovelDataManager", "novelpiling startBookCache cached:" + cached + ", info.mCopyRightCpId:"+  info.copyRightCpId);
			
			if (cached == false){				
				if (info.copyRightCpId > 0)	{
					// The layout matches what handleContentOffline reads: arg1 serialNum, arg2
					// offline action, obj = [bookId, shelfCpId, offlineNew=false, chapter stack].
					Message msg = Message.obtain();
				    msg.what = 101;
				    msg.arg1 = info.serialNum;
				    msg.arg2 = 106;				    
                    msg.obj = new Object[] {
                        info.bookId,
                        info.shelfCpId,
                        false,
                        chapStack
                    };
				    
					requestOfflineInfo(msg);
				}else{
					startOfflineTask(info, 106);
				}              				
			}else{
				// Header and cache info both exist, so the download continues (action 105) with
				// the requested chapters.
				info.cacheStack = chapStack;
				startOfflineTask(info, 105);				
			}
		}
		
		// Marks the book as having a running task, which onConnectivityHave checks before starting
		// another.
		this.offlineTasks.put(info.bookId, true);

		host().dialogs().notifyState(info.bookId, 3);
        
		host().dialogs().notifyState(info.bookId, 2);            
		
		return true;
	}

    //找到所有需要检查的离线书籍
    public boolean checkOfflineBookIntegrity(ArrayList<CacheInfo> novelCacheInfos)
    {
        // Scans the cache records for the next complete (state 3) book with cpId 0 and starts an
        // integrity task (action 109) for it, one book per call. It returns false when not on a
        // connected wifi network, so nothing is marked and a later call can retry. A null or empty
        // list marks the offline check done in config and returns false. Otherwise it returns
        // true, whether or not a task was started.
        LogUtils.t("NovelDataManager", "checkOfflineBookIntergrity()");

        // 首先检测是否有网
        // 如果没有,则继续等待
        if (Apn.isNetworkConnected() == false 
                || Apn.isWifiMode() == false) {                
            return false;
        }

        // An empty list has nothing to check, so the whole offline check is recorded as finished.
        if (novelCacheInfos == null || novelCacheInfos.size() < 1) {
            LogUtils.t("NovelDataManager", "checkOfflineBookIntergrity game over");
            host().config.setOfflineChecked(true);
            return false;
        }
        
        LogUtils.t("NovelDataManager", "checkOfflineBookIntergrity() step 2");
        
        // 从离线缓存中获得一本需要扫描的书
        for (CacheInfo cacheInfo : novelCacheInfos) {

            // 本次已经检查过的不再检查
            if( cacheInfo.checked){
                continue;
            }
            // The checked flag is set on the CacheInfo objects themselves; ArrayList.clone is
            // shallow, so the mark survives into later calls and the next round moves on to
            // another book.
            cacheInfo.checked = true;
            
            if (cacheInfo.state == 3) {
                LogUtils.t("NovelDataManager", "checkOfflineBookIntergrity novelofflineinfo:" + cacheInfo.toString());
                
                if (cacheInfo.cpId == 0) {
                    String bookId = cacheInfo.bookId;
                    
                    // Looks the book up on shelf 0 first and then on shelf 18001; a book found on
                    // neither is skipped and the scan continues.
                    NovelInfo info = this.getNovelInfo(bookId, 0, 0);
                    if (info == null) {
                        info = this.getNovelInfo(bookId, 0, 18001);
                    }
                    
                    if( info == null){
                        LogUtils.t("NovelDataManager","checkOfflineBookIntergrity has an error");
                        continue;
                    }

                    // Returning right after starting one task keeps the check to a single book at
                    // a time.
                    startOfflineTask(info, 109);
                    
                    return true;
                }
            
            }              
        }        

        return true;
    }
    
    public void hideView(View v)
    {
        // Same DialogCallback guard as showView; without a matching host the view stays as it is.
        if ( this.dialogHost != null && this.dialogHost instanceof DialogCallback ) {
            ((DialogCallback)dialogHost).hideDialogView(v);
        }    }
    
    // 未读章节离线缓存校验完成，继续下载
    void handleCacheCheckResult(Message msg) {
        // Handles message 113 in one of two shapes. An Object[] result carries the gap chapters at
        // index 2 and the original NovelMessage at index 3; the gaps are merged with the message's
        // chapter stack. A bare NovelMessage means verification was skipped, and its own stack is
        // used unchanged. Both shapes post message 101 with offlineNew=true, so
        // handleContentOffline also refreshes the latest-chapter data.
        if (msg.obj instanceof Object[]) {
			Object[] param = (Object[])msg.obj;

			Stack<Integer> chapList = (Stack<Integer>) param[2];
			NovelMessage innerMsg   = (NovelMessage)param[3];

			// 合并校验结果和原有的章节队列
			Stack<Integer> mergedStack = this.mergeStacks(new Collection[]{chapList, innerMsg.chapterStack});

			String gapIds = NovelUtils.joinIds( chapList, true);
			String originalStack = NovelUtils.joinIds( innerMsg.chapterStack, true );

            LogUtils.t("NovelDataManager", "未读章节离线缓存校验完毕 checkResult=" + gapIds + " originalStack=" + originalStack);

            new NovelStatEvent(innerMsg.bookId).extra("regain_num",Integer.valueOf(chapList.size()), true);
			
			// Trace code 1 marks the merged path; code 2 below marks the direct path.
			new StatReporter(7, innerMsg.bookId).trace().log(16, new Object[]{1, innerMsg.serialNum, innerMsg.offlineType, innerMsg.shelfCpId, gapIds, originalStack});

			workHandler.obtainMessage( 101, 
	                innerMsg.serialNum, innerMsg.offlineType,
	                new Object[] {
	                    innerMsg.bookId,
	                    Integer.valueOf(innerMsg.shelfCpId),
	                    Boolean.valueOf(true),
	                    mergedStack
	                }
	            ).sendToTarget();

		} else if (msg.obj instanceof NovelMessage) {
			NovelMessage innerMsg = (NovelMessage)msg.obj;
			new StatReporter(7, innerMsg.bookId).trace()
				.log(16, new Object[]{2, innerMsg.serialNum, innerMsg.offlineType, innerMsg.shelfCpId, NovelUtils.joinIds( innerMsg.chapterStack , true)});

			workHandler.obtainMessage( 101, 
					innerMsg.serialNum, innerMsg.offlineType,
					new Object[] {
						innerMsg.bookId,
						Integer.valueOf(innerMsg.shelfCpId),
						Boolean.valueOf(true),
						innerMsg.chapterStack
					}
			).sendToTarget();
		}
	}

    /**
     * Asks the cache engine to prefetch the chapter, then on completion schedules read-ahead of
     * further chapters. Read-ahead runs only for free books or for chapters before freeSerialNum,
     * only when the prefetch mode yields a non-zero count, and only when the book is not fully
     * cached (state 3). For serialId 10 and cacheNum 6 it probes chapter 13 (10 + 6/2). If that
     * chapter is already cached nothing happens; otherwise message 112 is posted with the last
     * contiguous done chapter from 11 onwards.
     */
    public void doBookPrefetch(final int serialId, final NovelInfo info) {
    	LogUtils.t("NovelDataManager", "doBookPrefetch start id:"+ serialId + "," +  info);
    	NovelCacheEngine.getInstance().prefetch(info.bookId, serialId, new PrefetchCallback() {
			@Override
			public void onPrefetched(Object result) {
				// The && binds tighter than ||, so this reads: free book, or (freeSerialNum set
				// and serialId below it).
				if (info.isFreeBook() || info.freeSerialNum != null && serialId < info.freeSerialNum ) {
					final int prefetchMode = host().readSetting.getPrefetchMode();
					final int cacheNum = ChapterUtils.getPrefetchCount(prefetchMode);
					
					LogUtils.t("NovelDataManager", "doBookPrefetch book=" + info.bookId + "|" + cacheNum + "|" + prefetchMode + "|" + info.bookName + "|" + info.readProgress);
					
					// A prefetch mode that maps to 0 chapters turns read-ahead off.
					if (cacheNum == 0)
						return;
					
		            CacheInfo offlineinfo = getInstance().host().cacheInfos().getCacheInfo(info.bookId);
		            if( offlineinfo == null || offlineinfo.state != 3 ){
						// The cache lookup and findDoneSerialId run on postHandler, and the
						// resulting request goes to workHandler.
						postHandler.post(new Runnable(){
							@Override
							public void run() {
								ChapterInfo chapInfo = NovelCacheEngine.getInstance().getCachedChapter(info.bookId, serialId + cacheNum / 2);
								if (chapInfo == null){
									int doneSerialId = findDoneSerialId(info.bookId, serialId + 1, info.serialNum, cacheNum);
									LogUtils.t("NovelDataManager","doBookPrefetch doneSerialId:" + doneSerialId);
									Message msg = Message.obtain();
									msg.what = 112;
									// arg1 carries the read-ahead count and arg2 the last done
									// serial id, as case 112 of handleMessage expects.
									msg.arg2 = doneSerialId;
									msg.arg1 = cacheNum;
									msg.obj = info;
									workHandler.sendMessage(msg);
								}
							}
		            	});
		            }
				}
			}
		});
    }

    @Override
    public void onDataResponse(NovelMessage msg) {
    	// The superclass handles the reply first; each branch below only adds work for its
    	// msg.type.
    	super.onDataResponse(msg);

        // Type 13 starts a new offline download. Its reply is wrapped as message 113 so that
        // handleCacheCheckResult can continue it, either directly or after verifyCacheForDownload.
        if (msg.type == 13) {
        	Message m = workHandler.obtainMessage(113, msg);
        	
        	// Events that were not started by the user skip the cache check. A null bookInfo also
        	// ends with m being sent directly, through verifyCacheForDownload.
        	if(msg.offlineType == 111){
        	    LogUtils.t("NovelDataManager", "收到不是由用户手动触发的TYPE_NOVEL_OFFLINE_NEW_START事件(可能是wifi自动更新、或网络切换自动恢复下载)，不进行缓存恢复，直接下载新章节");
        	    m.sendToTarget();
        	}else{
                // Mode 2 lookup on the reply's shelf; a missing book is traced but still passed
                // on, so the download continues unverified.
                NovelInfo bookInfo = getNovelInfo(msg.bookId, 2, msg.shelfCpId);
                
                if(bookInfo == null){
                    new StatReporter(7, msg.bookId).trace().log(8, new Object[]{"null"});
                }
                verifyCacheForDownload(bookInfo, m, null);
            }
        } else if (msg.type == 1) {
            // Type 1 is shelf data. Shelf records are updated and cache tasks re-checked only when
            // the reply names its cp ids, but cleanupShelf runs for every shelf reply.
            if (msg.data instanceof GetShelfDataRsp) {
                
                Integer[] cpIds = msg.cpIds;

                if ( cpIds != null ) {

                    final GetShelfDataRsp lastRecRsp = (GetShelfDataRsp) msg.data;

                    updateShelfData(lastRecRsp, cpIds, msg.shelfCpId);
                    
                    // Uses the freshly updated book list, so restart decisions see the server's
                    // latest update flags.
                    checkBookCacheTaskRestart(getBookList(), msg.shelfCpId);

                    if( lastRecRsp.shelfExtInfo != null){      	
                    	host().shelf().updateShelfExt(lastRecRsp.shelfExtInfo);                                	
                    }	
                } 
                
                {
                    dbHelper.cleanupShelf();
                }
            }
        } else if (msg.type == 4) {
            handleOptContent((OptContentRsp) msg.data, msg.request, msg.optExtra);
        } else if (msg.type == 3) // 离线缓存错误处理
        {
            // An integrity fetch (action 109) that has finished posts message 107, which scans for
            // the next book to check.
            if (msg.action == 109) {
                LogUtils.t("NovelDataManager", "TYPE_GET_CON_OFFLINE_RETRY2:" + msg.finished);	
                
                if (msg.finished) {
                    // 重新打开检测流程
                    LogUtils.t( "NovelDataManager", "TYPE_GET_CON_OFFLINE_RETRY2 start");
                                        
                    Message m = Message.obtain();
                    m.what = 107;
                    workHandler.sendMessage(m);                    
                }
            }

            if (!msg.success) {
            	ContentRequest request = msg.request;           
            	// Failed offline-cache fetches are reported through a beacon whose value has the
            	// form getContentFail-action-(chapterId+300000 for each id)-(each cacheStack
            	// id)-timestamp. Example: action 105 with chapter ids 3 and 4 and an empty
            	// cacheStack gives getContentFail-105-300003-300004-1700000000000, keyed by book
            	// id.
            	if(NovelQuanRequester.isOfflineAction(request.action)){
                    LogUtils.t("NovelDataManager","getContentFail contain bookId:" + request.bookId);
                    
                    StringBuffer sb = new StringBuffer();
                    
                    sb.append("getContentFail-");
                    sb.append(request.action);
                    sb.append("-");	
                    
                   // chapterIds must be non-null for offline requests, since it is iterated
                   // without a check.
                   for (Integer chapId : (ArrayList<Integer>) request.chapterIds) {
					sb.append(chapId.intValue() + 300000);
					sb.append("-");
                   }
                   
                    if(request.novelInfo != null){
                        Stack<Integer> cacheStack = request.novelInfo.cacheStack;
                        if( cacheStack != null && cacheStack.size()> 0){                        
                            for(Integer i : cacheStack){
                                sb.append(i);
                                sb.append("-");	
                            }
                        }
                    }
                    sb.append(System.currentTimeMillis());
                    
                    Map<String,String> stat = new HashMap<String,String>();
                    stat.put(request.bookId, sb.toString());                
                    LogUtils.t("NovelDataManager", "checkDataIntegrity string:" + sb.toString());
                    StatManager.getInstance().statWithBeacon("MTT_UPLOAD_NOVEL_CACHE", stat);

                    new NovelStatEvent(request.bookId).step(Integer.valueOf(20)).detail("err="+msg.errorCode);

					new StatReporter(7, request.bookId).chapter(Integer.valueOf(request.serialId), this).error(msg.errorType, msg.errorCode, "WUP_REQUEST_UPDATE_CONTENT").report("0");
					// For download requests the book is marked abandoned, so that later progress
					// callbacks are ignored. The failure is then turned into a
					// finished-but-not-downloading callback with errorType 2, the value that shows
					// the network-error toast in handleContentSaveCallback.
					if (NovelQuanRequester.isRequestOfType(request, 3)){ // 离线缓存需要通知用户						
						this.abandonedBooks.put(request.bookId, true);
						NovelCallbackInfo cbinfo = new NovelCallbackInfo();
						cbinfo.mode = 1;
						cbinfo.bookId = request.bookId;
						cbinfo.serialId = request.serialId;
						cbinfo.isDownloading = false;
						cbinfo.action = request.action;
						cbinfo.shelfCpId = request.shelfCpId;
						cbinfo.totalSerialNum = request.totalSerialNum ;
						cbinfo.extra = request.extra;
						cbinfo.isFinished = false;
						cbinfo.isUpdated = false;
						cbinfo.errorType = 2;
						cbinfo.cacheState = 1;
						cbinfo.errorCode = msg.errorCode;
						onCacheCallback(cbinfo);
					}
                }

            }

        } else if (msg.type == 48) {
        	LogUtils.t("NovelDataManager", "TYPE_NOVEL_CHAPTER_DATA_HANDLE");
        	// Type 48 applies a chapter list delivered with a request; clearOld decides whether
        	// the new chapters replace the stored list or add to it.
        	ContentRequest request = msg.request;
            boolean clearOld = request.clearOld;
            String bookId = request.bookId;

            LogUtils.t("NovelDataManager", "dataFromNetwork :" + msg.fromNetwork 
                    + "|cover:" + clearOld + ", succ=" + msg.success);

            ArrayList newChapters = request.newChapters;   


            LogUtils.t("NovelDataManager","newChapters size:" + (newChapters != null ? Integer.valueOf(newChapters.size()):"null"));
            
            updateChapterList(clearOld, bookId, newChapters);    

        } else if (msg.type == 7) {
            LogUtils.t("NovelDataManager", "TYPE_NOVEL_CHAPTER_DATA result:"+ msg.success);

            // Type 7 stores the latest chapter info only when the fetch succeeded and the data is
            // current: either the book is fully cached (state 3) or the data came from the
            // network.
            NovelInfo info = this.getNovelInfo(msg.bookId, 2, msg.shelfCpId);
            if (msg.success ) {
                CacheInfo novelCache = NovelOfflineManager.getInstance().getCacheInfo(msg.bookId);
                if (info!=null && 
                     ( (novelCache!=null && novelCache.state == 3)
                         || msg.fromNetwork )){                 
	                info.latestChapterId = msg.latestChapterId;

	                info.latestChapterName = msg.latestChapterName;
	                info.latestChapterSerial = msg.latestChapterSerial;
	                info.serialNum = msg.serialNum;
	                dbHelper.updateNovel(info);
                }
            }
            
            // Cleared on every type-7 reply, success or not, so the book can be loaded again.
            loadingBooks.put(msg.bookId, false);
        } else if (msg.type == 12) {
            // Action 312 answers the book-info request made by startPurchaseBookCache for a book
            // not on the shelf. Success re-enters that method with action 303 and the same dialog
            // host; failure closes the purchase dialog and releases the host.
            if (msg.requestAction == 312) {
                if (msg.success) {
                    pendingInfo.sourceCpId = msg.shelfCpId;
                    this.startPurchaseBookCache(pendingInfo, dialogHost, 303, null);
                } else {
                	hideView(purchaseDialog);
                    purchaseDialog = null;
                    dialogHost = null;
                    
                    new NovelStatEvent(msg.bookId).step(Integer.valueOf(10)).report("fail");
                }
            } else if (msg.requestAction == 313) {
                // Action 313 answers the pay-type query from requestBookPayInfo. Books of pay type
                // 1 go on to fetch their payed chapters (action 301); other books complete the pay
                // half of the session with an empty BookPayInfo.
                NovelInfo info = this.getNovelInfo(msg.bookId, 2, msg.shelfCpId);
                if (msg.success
                        && info != null) {
                    if (info.hasPayType(1)) {
                        // When the reply carries no chapter count, the shelf's count is used so
                        // that the payed-chapter request covers the whole book.
                        if (msg.serialNum <= 0 && info.serialNum > 0)
                            msg.serialNum = info.serialNum;

                        this.requestPayedChapters(msg.bookId, msg.serialNum, 301, msg.shelfCpId, true);
                    }
                    else
                    {
                        // 不需收费的书
                        BookSession session = (BookSession) bookSessions.get(msg.bookId);
                        if (session != null)
                        {
                            session.state |= 2;
                            session.payInfo = new BookPayInfo();
                            notifyBookSessionDone(session);
                        }
                    }
                }else{
                    // A failed or unknown-book reply fails the whole session with state -1, which
                    // completes it at once in notifyBookSessionDone.
                    BookSession session = (BookSession) bookSessions.get(msg.bookId);
                    if (session != null) {
                        LogUtils.t("NovelDataManager", "TYPE_GET_INFO_PAY success=false bookId="
                                + msg.bookId + " -> GetBookInfoSession.RSP_FAILED");
                        
                        new StatReporter(1, msg.bookId).code("10");
                        
                        session.state = -1;
                        notifyBookSessionDone(session);
                    }
                }
            }

        } else if( msg.type == 18){
        	// Type 18 with fetch action 302 or 303 stores the bought chapters for the pending
        	// purchase. The cacheable count is bought plus free: 12 bought and freeSerialNum 20
        	// give cacheSerialNum 32. A null list counts only the free chapters.
        	if( msg.success && ((msg.fetchAction == 302) 
        			|| (msg.fetchAction == 303))){
                LogUtils.t("NovelDataManager", "TYPE_NOVEL_WX_CHAPS_PAYED_DATA bookId:" + msg.bookId);

                ArrayList chapPayInfos = (ArrayList) msg.data;

                if (chapPayInfos != null)  {
                    LogUtils.t("NovelDataManager", "TYPE_NOVEL_WX_CHAPS_PAYED_DATA chapPayInfos:" + chapPayInfos.size());
                	ArrayList<Integer> sids = new ArrayList<Integer>();
                	for(ChapPayInfo payInfo : (ArrayList<ChapPayInfo>) chapPayInfos){
                		if(payInfo.isPayed){
                			sids.add(Integer.valueOf(payInfo.serialId));
                		}
                	}
                	// verifyCacheForDownload treats these serial ids as paid.
                	payedSerialIds.put(msg.bookId, sids);
                }

                // pendingInfo is refreshed from the shelf record, so the dialog flow that follows
                // sees the updated cacheSerialNum.
                NovelInfo info = this.getNovelInfo(pendingInfo.bookId, 2, pendingInfo.shelfCpId);
                	
                if( info!= null){                        	
                	Long freeSerialNum = info.freeSerialNum;
                	final int freeCount = freeSerialNum!=null?(int) freeSerialNum.longValue():0;    
                    info.cacheSerialNum = (chapPayInfos == null ? 0 : ((ArrayList) payedSerialIds.get(msg.bookId)).size()) + freeCount ;
                    pendingInfo.copyFrom(info);                            
                }               
        	}
        } else if (msg.type == 19) {
            // Type 19 serves two flows: fetch action 301 feeds a book pay-info session, while 302
            // and 303 feed the purchase-cache flow. Any other action is ignored.
            if (msg.fetchAction != 303 && msg.fetchAction != 302) {
                if (msg.fetchAction == 301) {
                    handlePayedChaptersResult(msg);
                }
            } else if (msg.success) {
                ArrayList chapPayInfos = (ArrayList) msg.data;
                if (chapPayInfos == null) {
                    hideView(purchaseDialog);
                    purchaseDialog = null;
                    dialogHost = null;
                    new NovelStatEvent(msg.bookId).errorStep(11).detail("rspPackage=null");
                } else {
                    // The reply comes back as message 103 with the shelf cp id in arg1, which
                    // handleMessage uses as the source cp id for the download prompt.
                    Message m = Message.obtain();
                    m.what = 103;
                    m.arg1 = msg.shelfCpId;
                    checkDownloadChapters(pendingInfo, chapPayInfos, workHandler, m);
                }
            } else {
                hideView(purchaseDialog);
                purchaseDialog = null;
                dialogHost = null;
                new NovelStatEvent(msg.bookId).errorStep(11).detail("suc=false");
            }
        } else if (msg.type == 8) {
            shelfRequesting = false;
		} else if (msg.type == 15) {
			userSortModified = false;
			LogUtils.t("NovelDataManager", "TYPE_NOVEL_UPDATE_SHELF_SORT has set mIsUserSortModify=false");

			// 如果排序失败了就重新拉取
			if (msg.data != null && msg.data instanceof Message) {
				// Retried with the reply's shelf id only when the sort message's arg1 is non-zero.
				int shelfCpId = msg.shelfCpId;
				if (((Message) msg.data).arg1 != 0)
					requestNovelShelfData(shelfCpId);
			}
        } else if (msg.type == 21) {
            // Type 21 turns non-null buy records into BookPayInfo entries and saves them; an empty
            // or all-null record list writes nothing.
            if (msg.data instanceof GetBuyRecordRsp && msg.success) {
                GetBuyRecordRsp rsp = (GetBuyRecordRsp) msg.data;
                            
                if( rsp.records != null ){
            
                    ArrayList<BookPayInfo> infos = new ArrayList<BookPayInfo>();
                    
                    for ( CPUserPayRecord r : rsp.records ) {
                        if ( r != null ) {
                            infos.add(BookPayInfo.fromRecord(r));
                        }
                    }
                    
                    if ( infos.size() > 0 ) {
                        //update to the database;
                        host().payInfos().savePayInfos(infos);
                    }
                }
            }
		} else if (msg.type == 17)
		{
		    // Type 17 answers the discount request. It sets bit 1, records the discount found
		    // under this book id, and fails the session with -1 when there is no entry or the
		    // request failed.
		    BookSession session = (BookSession) bookSessions.get(msg.bookId);
		    if (session != null)
		    {
		        session.state |= 1;

		        if (msg.success && msg.data instanceof getWenXueBookDiscountResp) {
		        	userBookDiscount discount = ((getWenXueBookDiscountResp)msg.data).discountMap.get(msg.bookId);
		        	if (discount != null) {
		        		session.discount = discount.discount;
		        	} else {
		        		session.state = -1;
		        		LogUtils.t("NovelDataManager", "TYPE_NOVEL_WX_USER_DISCOUNT success=true bookId=" + msg.bookId + " discount=null -> GetBookInfoSession.RSP_FAILED");
		        		new StatReporter(1, msg.bookId).code("11");
					}
		        } else {
		            LogUtils.t("NovelDataManager", "TYPE_NOVEL_WX_USER_DISCOUNT success=false bookId="
		                + msg.bookId + " -> GetBookInfoSession.RSP_FAILED");

		            session.state = -1;

		            new StatReporter(1, msg.bookId).error(21, msg.errorCode, "WUP_REQUEST_WX_USER_DISCOUNT");
		        }

		        notifyBookSessionDone(session);
		    }
		} else if (msg.type == 26) {
			// Type 26 answers requestMidasPayInfo. The entry is removed first, so a duplicate
			// reply finds no callback and only records step 55.
			PayInfoCallback callback = pendingCallbacks.get(msg.callbackId);
			pendingCallbacks.remove(Integer.valueOf(msg.callbackId));
					
			if (callback==null) {
                NovelStatistics.getInstance().recordStep(55);
			} else {
				// Only a zero return code with a config payload replaces the stored configuration
				// and the extra value.
				if (msg.retCode ==0 && msg.data instanceof NovelMidasConfig) {
					NovelMidasConfig sdkInfo = (NovelMidasConfig)msg.data;
					
					MidasPayInfo  midasPayInfo = new MidasPayInfo(sdkInfo.offerId, sdkInfo.extra);
					midasPayInfo.enable = sdkInfo.enable;
					midasPayInfo.canChange = sdkInfo.canChange;
					midasPayInfo.pf = sdkInfo.pf;
					midasPayInfo.pfKey = sdkInfo.pfKey;
					midasPayInfo.zoneId = sdkInfo.zoneId;
					midasPayInfo.acctType = sdkInfo.acctType;
	                midasPayInfo.saveValue = sdkInfo.saveValue;
	                midasPayInfo.unit = sdkInfo.unit;
					midasPayInfo.sessionType   = sdkInfo.sessionType;
	
					this.midasPayInfo = midasPayInfo;
					this.midasExtra = msg.midasExtra;
					
                    NovelStatistics.getInstance().recordStep(56);
				}
				
				// This check reads the field, since the local copy above is scoped to the success
				// block. Fixed defaults are used only when no successful reply has ever been
				// stored.
				if( midasPayInfo == null ) {
                    LogUtils.t("NovelDataManager", "mMidasPayInfo is null");
					midasPayInfo = new MidasPayInfo("YOUR_MIDAS_OFFER_ID",null); 
					midasPayInfo.enable = true;
					midasPayInfo.canChange = true;
					midasPayInfo.pf = "qqbrowser_m_qq-10000-android-bro";
					midasPayInfo.pfKey = "pfkey";
					midasPayInfo.zoneId = "1";
					midasPayInfo.acctType = "common";
				}
			
                LogUtils.t("NovelDataManager", "mMidasPayInfo:" + midasPayInfo.toString());
				callback.onPayInfo(midasPayInfo); 						
			}
        }
    }

	void notifyBookSessionDone(BookSession session)
	{
	    // Completes only when bits 1 and 2 are both set, i.e. state 3 (1 | 2), or when state is
	    // -1. The session is removed before the callbacks run, so a callback that requests again
	    // starts a new session. A missing discount is passed as -1.
	    if ((session.state & 3) == 3) {
	    	new StatReporter(1, session.bookId).trace().log(6, new Object[]{session.discount, session.getStatInfo()});

	        bookSessions.remove(session.bookId);
	        for (BookInfoCallback cb: session.callbacks)
	            cb.onBookInfo(session.bookId, session.discount==null?-1:session.discount.intValue(), session.payInfo);
	    }
	}

	/**
	 * Each request gets a new id that is stored with its callback before sending, so the reply can
	 * always find it.
	 */
	public void requestMidasPayInfo(PayInfoCallback callback, int shelfCpId) {
		callbackSeq++;
		pendingCallbacks.put(callbackSeq, callback);
		messageSender.requestMidasConfig(callbackSeq, midasExtra, shelfCpId);
	}

	/**
	 * Entry point for caching a book after its chapters' purchase state is known. It does nothing
	 * but report when a purchase or download dialog is already showing. Whole-book priced books
	 * compute their cacheable count and check for new chapters through checkDownloadChapters.
	 * Chapter-priced books fetch their bought chapters first. Free books build the chapter stack
	 * here and go straight to the download prompt.
	 */
	public void handlePurchaseBookCache(NovelInfo info, int action, List<Integer> sids) {
		if (purchaseDialog != null && purchaseDialog.isShown() || downloadDialog != null && downloadDialog.isShown()) {
			new NovelStatEvent(info).step(Integer.valueOf(7)).reason("handlePurchaseBookCache").report("fail");
		} else if (info.bookPrice != null && info.bookPrice > 0L) {
			BookPayInfo payInfo = host().payInfos().getPayInfo(info.bookId);
			// Whole-book pricing: the cacheable count is freeSerialNum (0 when unset), or every
			// chapter once a purchase record exists.
			Long freeSerialNum = info.freeSerialNum;
			int cacheSerialNum;
			if (freeSerialNum != null) {
				cacheSerialNum = (int) freeSerialNum.longValue();
			} else {
				cacheSerialNum = 0;
			}
			if (payInfo != null) {
				cacheSerialNum = info.serialNum;
			}
			NovelInfo shelfInfo = getNovelInfo(info.bookId, 2, info.shelfCpId);
			// The count is written to info only when a shelf record exists; otherwise the
			// comparison below uses info's previous cacheSerialNum.
			if (shelfInfo != null) {
				shelfInfo.cacheSerialNum = cacheSerialNum;
				info.cacheSerialNum = cacheSerialNum;
			}
			CacheInfo cacheInfo = host().cacheInfos().getCacheInfo(info.bookId);
			if (cacheInfo != null && cacheInfo.cpCurSerialId >= info.cacheSerialNum && (sids == null || sids.isEmpty())) {
				MttToaster.show(NovelStrings.bookAlreadyCached, 0);
				new NovelStatEvent(info).step(Integer.valueOf(2))
						.reason("handlePurchaseBookCache:BookPrice").report("fin");
			} else {
				purchaseDialog = new ProgressDialog(ContextHolder.getAppContext(), novelContext);
				purchaseDialog.setup(1, MttResources.getString(NovelStrings.checkingChapters),
						MttResources.getColor(NovelColors.dialogTextColor),
						MttResources.getColor(NovelColors.dialogBackgroundColor), 1);
				showView(purchaseDialog);
				Message msg = Message.obtain();
				// The check result comes back as message 103, which closes this progress dialog
				// and opens the download prompt.
				msg.what = 103;
				checkDownloadChapters(info, new ArrayList(), workHandler, msg);
			}
		} else if (info.chapterPrice != null && info.chapterPrice > 0L) {
			purchaseDialog = new ProgressDialog(ContextHolder.getAppContext(), novelContext);
			purchaseDialog.setup(1, MttResources.getString(NovelStrings.checkingChapters),
					MttResources.getColor(NovelColors.dialogTextColor),
					MttResources.getColor(NovelColors.dialogBackgroundColor), 1);
			showView(purchaseDialog);
			// Chapter pricing continues in onDataResponse type 19, which reads the bought chapters
			// before checking downloads.
			requestPayedChapters(info.bookId, info.serialNum, action, info.sourceCpId, true);
		} else {
			int serial = info.serialNum;
			NovelInfo shelfInfo = getNovelInfo(info.bookId, 2, info.shelfCpId);
			if (shelfInfo != null) {
				shelfInfo.cacheSerialNum = serial;
				info.cacheSerialNum = serial;
			}
			Stack<Integer> stack = new Stack<Integer>();
			CacheInfo cacheInfo = host().cacheInfos().getCacheInfo(info.bookId);
			if (cacheInfo != null) {
				if (cacheInfo.cpCurSerialId >= info.cacheSerialNum && (sids == null || sids.isEmpty())) {
					MttToaster.show(NovelStrings.bookAlreadyCached, 0);
					new NovelStatEvent(info).step(Integer.valueOf(2))
							.reason("handlePurchaseBookCache:free").report("fin");
					return;
				}
				// Chapters are pushed from the newest down to just past the cache position, so the
				// lowest missing id ends on top: serialNum 50 and cpCurSerialId 45 push 50..46 and
				// peek gives 46.
				for (; serial > cacheInfo.cpCurSerialId; serial--) {
					stack.add(Integer.valueOf(serial));
				}
				// Extra chapters passed in sids are merged into the stack of missing chapters.
				stack = mergeStacks(new Collection[]{stack, sids});
			} else {
				// Without cache info every chapter from serialNum down to 1 is queued, with
				// chapter 1 on top.
				for (; serial >= 1; serial--) {
					stack.add(Integer.valueOf(serial));
				}
			}
			showBookOfflineDialog(info, info.sourceCpId, stack);
		}
	}

	/**
	 * Shows the download prompt once; while one is already showing, the call only reports.
	 * Confirming starts startBookCache on a fresh NovelInfo that carries only the ids, counts and
	 * cp ids, so changes startBookCache makes (such as cacheStack) land on that copy. Confirm and
	 * cancel both hide the prompt and release downloadDialog and dialogHost.
	 */
	void showBookOfflineDialog(final NovelInfo info, final int sourceCpId, final Stack<Integer> chapStack) {
		if (downloadDialog != null && downloadDialog.isShown()) {
			new NovelStatEvent(info).step(Integer.valueOf(7)).reason("showBookOfflineDialog").report("fail");
		} else {
			downloadDialog = createDownloadPrompt(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Clicks from any view other than the tagged download prompt are ignored.
					if (view instanceof PromptDialog && "PROMPT_DOWNLOAD".equals(((PromptDialog) view).tag)) {
						LogUtils.t("NovelDataManager", "BHV_OFFLINE_DIALOG");
						new StatReporter(7, info.bookId).book(info.bookId, 0, info.copyRightCpId).trace()
								.log(11, new Object[]{"ndm", info.copyRightCpId, info.serialNum, info.cacheSerialNum,
										NovelUtils.joinIds(chapStack, true), info.bookPrice, info.chapterPrice});
						StatManager.getInstance().userBehaviorStatistics("H37");
						NovelInfo taskInfo = new NovelInfo();
						taskInfo.bookId = info.bookId;
						taskInfo.serialNum = info.serialNum;
						taskInfo.bookName = info.bookName;
						taskInfo.copyRightCpId = info.copyRightCpId;
						taskInfo.shelfCpId = info.shelfCpId;
						// The source cp id comes from the caller rather than from info; message
						// 103 passes the reply's shelf cp id here.
						taskInfo.sourceCpId = sourceCpId;
						taskInfo.cacheSerialNum = info.cacheSerialNum;
						startBookCache(taskInfo, chapStack);
						hideView(downloadDialog);
						downloadDialog = null;
						dialogHost = null;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					hideView(downloadDialog);
					downloadDialog = null;
					dialogHost = null;
					new NovelStatEvent(info).step(Integer.valueOf(1)).reason("showBookOfflineDialog")
							.report("fail");
					StatManager.getInstance().userBehaviorStatistics("H38");
				}
			}, info, chapStack);
			showView(downloadDialog);
		}
	}

	public void startPurchaseBookCache(NovelInfo info, WindowHost windowHost, int action, List<Integer> sids) {
		pendingInfo = new NovelInfo();
		pendingInfo.copyFrom(info);
		pendingInfo.sourceCpId = info.sourceCpId;
		this.dialogHost = windowHost;
		NovelInfo shelfInfo = getNovelInfo(info.bookId, 2, info.shelfCpId);
		if (shelfInfo != null) {
			// The shelf record overwrites the copy, so later steps see the stored counts and
			// prices.
			pendingInfo.copyFrom(shelfInfo);
			if (shelfInfo.copyRightCpId == 0) {
				startBookCache(info, null);
			} else {
				handlePurchaseBookCache(shelfInfo, action, sids);
			}
		} else {
			requestBookInfo(info, 312);
		}
	}

	/**
	 * Joins or creates the pay-info session for a book, so duplicate calls share one session and
	 * every callback gets the same result. A stored purchase record is reported at once through
	 * onCachedPayInfo. The pay half is then resolved by a pay-type query (serialNum <= 0),
	 * immediately for free books, or by a payed-chapter fetch (action 301). A discount request is
	 * always sent, and its reply sets bit 1.
	 */
	public void requestBookPayInfo(String bookId, int serialNum, BookInfoCallback callback, int shelfCpId, boolean free) {
		new StatReporter(1, bookId).trace().log(5, new Object[]{bookId, serialNum, shelfCpId, free});
		BookSession session = (BookSession) bookSessions.get(bookId);
		if (session == null) {
			session = new BookSession(bookId);
			bookSessions.put(bookId, session);
		}
		session.callbacks.add(callback);
		if (session.cachedPayInfo == null) {
			session.cachedPayInfo = host().payInfos().getPayInfo(bookId);
		}
		if (session.cachedPayInfo != null) {
			callback.onCachedPayInfo(bookId, session.cachedPayInfo);
		}
		// With no known chapter count the pay type is queried first. The 313 reply then either
		// fetches payed chapters or completes the pay half itself.
		if (serialNum <= 0) {
			addListener(this);
			messageSender.requestBookPayType(bookId, shelfCpId, 313);
		} else if (free) {
			// Free books set bit 2 here without calling notifyBookSessionDone; the discount reply
			// completes the session.
			session.state |= 2;
			session.payInfo = new BookPayInfo();
		} else {
			requestPayedChapters(bookId, serialNum, 301, shelfCpId, true);
		}
		messageSender.requestUserDiscount(bookId, shelfCpId);
	}

	public void removeBookInfoCallback(String bookId, BookInfoCallback callback) {
		// Removing the last callback keeps the session; it is still removed when both replies
		// arrive.
		BookSession session = (BookSession) bookSessions.get(bookId);
		if (session != null) {
			session.callbacks.remove(callback);
		}
	}

	/**
	 * Restarts caching for shelf books whose cache is in progress (state 1), or complete (state 3)
	 * with new chapters and auto-update enabled. Only free or web books are considered, and only
	 * on wifi. The cacheRestartChecking flag set here skips later calls while it stays true. The
	 * list is cloned and autoUpdate read before posting, so the background run sees a fixed
	 * snapshot.
	 */
	public void checkBookCacheTaskRestart(ArrayList<NovelInfo> list, final int shelfCpId) {
		LogUtils.t("NovelDataManager", "checkBookCacheTaskRestart()");
		if (list != null && list.size() > 0 && !cacheRestartChecking) {
			cacheRestartChecking = true;
			final boolean autoUpdate = host().config.isOfflineChecked();
			final ArrayList books = (ArrayList) list.clone();
			postHandler.post(new Runnable() {
				@Override
				public void run() {
					LogUtils.t("NovelDataManager", "checkBookCacheTaskRestart run");
					// The network is checked when the posted task runs, not when it is scheduled.
					if (Apn.isNetworkConnected() && Apn.isWifiMode()) {
						LogUtils.t("NovelDataManager", "run 2");
						ArrayList cacheInfos = (ArrayList) NovelOfflineManager.getInstance().getCacheInfos().clone();
						for (NovelInfo info : (ArrayList<NovelInfo>) books) {
							if (info.bookType == 0) {
								for (CacheInfo cacheInfo : (ArrayList<CacheInfo>) cacheInfos) {
									LogUtils.t("NovelDataManager", "novelofflineinfo:" + cacheInfo.toString());
									if (cacheInfo.state != 0 && info.bookId.equals(cacheInfo.bookId) && (info.isFreeBook() || info.isWebBook())) {
										int serialNum = info.serialNum;
										// autoUpdate is the config's isOfflineChecked value read
										// at call time, and it gates only the update of fully
										// cached books.
										if (cacheInfo.state == 1 || info.updateFlag > 0 && autoUpdate && cacheInfo.state == 3) {
											// Web books with a source URL reload their chapter
											// data from that URL instead of starting an offline
											// task.
											if (info.isWebBook() && !TextUtils.isEmpty(info.sourceUrl)) {
												NovelInterfaceImpl.getInstance().sContext.getChapterDataSource()
														.load(info.bookId, info.sourceUrl, 5, 2, false, null, 1);
												continue;
											}
											new NovelStatEvent(cacheInfo.bookId).count("wifi", null);
											NovelInfo taskInfo = new NovelInfo();
											taskInfo.bookId = cacheInfo.bookId;
											taskInfo.serialNum = serialNum;
											taskInfo.bookName = info.bookName;
											taskInfo.sourceCpId = shelfCpId;
											taskInfo.shelfCpId = info.shelfCpId;
											// Action 111 marks tasks not started by the user;
											// onDataResponse skips the cache verification for
											// them.
											startOfflineTask(taskInfo, 111);
										}
									}
								}
							}
						}
					}
				}
			});
		}
	}

	@Override
	public void removeBooks(Collection<NovelInfo> books, int shelfCpId) {
		// Local books are also removed from the book manager before the shared shelf removal runs.
		for (NovelInfo info : books) {
			if (NovelInfo.isLocalBook(info.bookId)) {
				novelContext.getBookManager().removeBook(info.bookId, null, true);
			}
		}
		super.removeBooks(books, shelfCpId);
	}

	/**
	 * Handles message 104. Mode 2 copies a saved chapter's content path, size and cache state into
	 * the in-memory chapter info. Mode 1 reports caching progress for a book: it updates the
	 * CacheInfo positions and state, shows toasts at the end of a download, clamps the positions
	 * to the latest total, persists the record and broadcasts a type-41 notice. When the callback
	 * is marked finished it also ends the task.
	 */
	void handleContentSaveCallback(Message msg){
        final NovelCallbackInfo callBack = (NovelCallbackInfo)msg.obj;

        LogUtils.t("NovelDataManager", "MSG_CONTENT_SAVE_CALL_BACK callBack:" + callBack);
        
        if (callBack.mode == 2){
            // get chapter content
            ChapterInfo chInfo = getChapterInfo(callBack.bookId,callBack.serialId);
            if (chInfo!=null){
                chInfo.contentPath = callBack.contentPath;
                chInfo.contentSize = callBack.contentSize;
                chInfo.cacheState = callBack.cacheState;
            }
        } else if (callBack.mode == 1){            
            String bookId = callBack.bookId;
            
            LogUtils.t("NovelDataManager", "novelpiling callback:"+ callBack+","+bookId);
                    
            // Chapters are refreshed unless a download is still running, i.e. when the download
            // has finished or the callback is not a download.
            if ((callBack.isDownloading && callBack.isFinished) || callBack.isDownloading == false)
            {
                refreshChapters(bookId, false);
            }

            // Progress from an abandoned book's running download is ignored. The cast requires a
            // non-null value, which containsKey plus the stored Boolean provides.
            if (abandonedBooks.containsKey(bookId) && (Boolean) abandonedBooks.get(bookId) && callBack.isDownloading) {
                LogUtils.t("NovelDataManager", "should abandom!");
            } else {
            NovelInfo info = this.getNovelInfo(bookId, 0, callBack.shelfCpId);
            
            // 更新缓存数据
            CacheInfo novelCacheInfo = host().cacheInfos().getCacheInfo(bookId);
            if( info != null && novelCacheInfo != null){
                novelCacheInfo.bookId=bookId;
                novelCacheInfo.cpId=info.copyRightCpId;                
                
                if( callBack.isDownloading == true){                               
                    if( info.copyRightCpId == 0 ){
                    	if(NovelQuanRequester.isActionOfType(Integer.valueOf(callBack.action), 3)){
                    	
	                    	if( callBack.isFinished){
	                            novelCacheInfo.curSerialId = callBack.totalSerialNum>0?callBack.totalSerialNum:novelCacheInfo.totalSerialId;
	                        }else{
	                            novelCacheInfo.curSerialId = callBack.serialId ;
	                        }
                    	}
                    } else {
                        novelCacheInfo.cpCurSerialId = callBack.serialId;
                        
                        if( callBack.isFinished ){
                            novelCacheInfo.cpCurSerialId = info.cacheSerialNum;
                        }
                    }
                    
                    novelCacheInfo.state = callBack.isFinished ? 3 : 1;   
                    new NovelStatEvent(info).count("download_num",Integer.valueOf(1));
                }else{
                    // A non-download callback always ends in state 3. Only the user or auto
                    // actions 105, 106 and 111 clear the task and show a result toast.
                    novelCacheInfo.state = 3;    
                    
                    if( callBack.action == 106
                            || callBack.action == 105
                            || callBack.action == 111){
                        // 需要进行UI通知
                        this.offlineTasks.remove(bookId);                                    
                        
                        // errorType 3 shows the finished toast naming the storage volume, falling
                        // back to a default name when the volume has no readable name; 1 shows out
                        // of space; 2 shows the network error with its code when one is present.
                        if (callBack.errorType == 3) {
                            String cacheRoot = null;
                            File cacheFolder = host().storage.getCacheDir();
                            if (cacheFolder != null) {                                                    
                                final String cachePath = SdcardUtils.getStorageRoot(cacheFolder.getAbsolutePath());
                                if (!TextUtils.isEmpty(cachePath))
                                    cacheRoot = SdcardUtils.getStorageName(cachePath);
                            }

                            if (TextUtils.isEmpty(cacheRoot)) {
                                cacheRoot = MttResources.getString(NovelStrings.defaultStorageName);
                            }

                            MttToaster.showText(MttResources.getFormattedString(NovelStrings.cacheFinished,new Object[] { cacheRoot }), 1);
                        }else if (callBack.errorType == 1){ // 空间不足                                		
                            MttToaster.show(NovelStrings.cacheSpaceNotEnough, 1);
                        }else if((callBack.errorType == 2)){
                            //网络断开
                            String content = MttResources.getString(NovelStrings.cacheNetError);
                            if( callBack.errorCode!=null){
                                content = content +"(" + String.valueOf(callBack.errorCode) +")";                                        
                            }
                            MttToaster.showText(content, 1);
                        }
                        
                        new NovelStatEvent(callBack.bookId).errorStep(21).detail("errorType=" + callBack.errorType).report("fail");
                        
                        new StatReporter(7, callBack.bookId).subCode("22").detail("errorType=" + callBack.errorType).chapter(Integer.valueOf(callBack.serialId), this).report("0");
                    }
                }
                
                if( callBack.totalSerialNum > 0){                            
                    novelCacheInfo.totalSerialId = callBack.totalSerialNum;
                    novelCacheInfo.latestSerialId = callBack.totalSerialNum;
                    if( info.copyRightCpId == 0){
                        if (callBack.action == 105 || callBack.action == 111){
                            if (novelCacheInfo.curSerialId > callBack.totalSerialNum) {
                                novelCacheInfo.curSerialId = callBack.totalSerialNum;
                            }
                        }
                    }else{
                        if( novelCacheInfo.cpCurSerialId > callBack.totalSerialNum){
                            novelCacheInfo.cpCurSerialId = callBack.totalSerialNum;
                        }
                    }
                }
                
                // Persisting and broadcasting happen only for meaningful changes (updated,
                // finished or not downloading), not for every chapter saved.
                if( callBack.isUpdated ||
                        callBack.isFinished ||
                        callBack.isDownloading == false  ){
                    
                    LogUtils.t("NovelDataManager", "updateNovelCache: " + novelCacheInfo.describe(novelCacheInfo.totalSerialId) + "; " + novelCacheInfo);
                    NovelOfflineManager.getInstance().updateCacheInfo(novelCacheInfo);

                    NovelMessage notify = new NovelMessage(true, 41);                                       

                    notify.bookId = callBack.bookId;                                  
                    notify.finished = callBack.isFinished;
                    notify.refreshUi = false;
                    notify.shelfCpId = callBack.shelfCpId;

                    messageSender.dispatch(notify);
                }
            } 
            
            // Finishing also clears the abandoned flag, so a later download of the same book is
            // not ignored.
            if (callBack.isFinished) {
            	onBookCached(bookId, callBack.shelfCpId, callBack.totalSerialNum, callBack.extra);
            	
            	host().dialogs().clearState(bookId);
            		
            	this.offlineTasks.remove(bookId);
        		this.abandonedBooks.put(bookId,false);            
            }
            }

        }
	}

    @Override
    public boolean startBookCache(NovelInfo info) {
        // A null stack makes the storage check count every chapter and leaves the chapter choice
        // to the offline task.
        return startBookCache(info, null);
    }

    public void requestNovelShelfData(final int shelfCpId) {
        LogUtils.t("NovelDataManager", "requestNovelShelfData(shelfCpId=" + shelfCpId + ") mIsUserSortModify=" + userSortModified);
        // While a user sort change is unsynced, the sort is sent first; the type-15 reply requests
        // the shelf again.
        if (userSortModified) {
            syncShelfSort(true, shelfCpId);
        } else {
            // Shelf 0 asks for shelves 0 and 18001 together when the setting merges them; any
            // other shelf asks only for itself.
            final Integer[] cpIds = shelfCpId == 0
                    ? UserSettingManager.getInstance().isWxShelfMerged()
                    ? new Integer[]{Integer.valueOf(0), Integer.valueOf(18001)} : new Integer[]{Integer.valueOf(shelfCpId)}
                    : new Integer[]{Integer.valueOf(shelfCpId)};
            // Pending shelf actions are read asynchronously and posted as message 116 with
            // [shelfCpId, cpIds, actions]. A failed read posts an empty action list, so the shelf
            // request still goes out.
            dbHelper.queryShelfActions().subscribe(new BaseDataSubscriber<ArrayList<NovelShelfActionBean>>() {
                protected void onNewResultImpl(DataSource<ArrayList<NovelShelfActionBean>> dataSource) {
                    ArrayList list = ShelfAction.fromBeans(dataSource.getResult());
                    LogUtils.t("NovelDataManager", "requestNovelShelfData actionList:" + list);
                    workHandler.obtainMessage(116, new Object[]{Integer.valueOf(shelfCpId), cpIds, list}).sendToTarget();
                }

                protected void onFailureImpl(DataSource<ArrayList<NovelShelfActionBean>> dataSource) {
                    LogUtils.t("NovelDataManager", "requestNovelShelfData  fail");
                    ArrayList list = new ArrayList();
                    workHandler.obtainMessage(116, new Object[]{Integer.valueOf(shelfCpId), cpIds, list}).sendToTarget();
                }
            });
        }
    }
	
	void handleContentOffline(Message msg)
	{
		LogUtils.t("NovelDataManager", "MSG_CONTENT_OFFLINE +++++++");
	
		Object[] param = (Object[])msg.obj;
		final String bookId = (String)param[0];
		final int shelfCpId = (Integer)param[1];
		final boolean offlineNew = (Boolean)param[2];
		final Stack<Integer> chapStack = (Stack<Integer>)param[3];
		final int serialNum = msg.arg1;
		final int offlineType = msg.arg2;

		LogUtils.t("NovelDataManager", "bookId:" + bookId 
		             + "|serialNum:" + serialNum 
		             + "|offlineType:" +offlineType
		             + "|offlineNew:" + offlineNew);

		StatEvent statEvent = new StatReporter(7, bookId).trace();
		statEvent.log(2, new Object[]{10, shelfCpId, offlineNew, NovelUtils.joinIds(chapStack, true), serialNum, offlineType});
        if (NovelQuanRequester.isActionOfType(Integer.valueOf(offlineType), 3)){
        	
    	    // 需要更新最新章节信息
            if (offlineNew) {
            	// Only a book on the shelf is updated. When the engine has no chapter info at
            	// serialNum, only the count changes.
            	NovelInfo info = this.getNovelInfo(bookId,0,shelfCpId);
            	if(info != null ){
                    // 将最新章节信息存入DB中
                    ChapterInfo chapInfo = NovelCacheEngine.getInstance().getChapterInfo(bookId, serialNum);
                    if( chapInfo != null ){
                        info.latestChapterId = chapInfo.chapterId;
                        info.latestChapterName = chapInfo.chapterName;
                        info.latestChapterSerial = chapInfo.serialId;
                    }
                    
                    info.serialNum = serialNum;
                    dbHelper.updateNovel(info);
                }
            } 

            CacheInfo novelCache = NovelOfflineManager.getInstance().getCacheInfo(bookId);
            LogUtils.t("NovelDataManager", "offline info:" + novelCache);
            if (novelCache == null){
                new NovelStatEvent(bookId).step(Integer.valueOf(19)).reason("offInfo=null").report("fail");
                
				if(NovelQuanRequester.isActionOfType(Integer.valueOf(offlineType), 1)){
					new StatReporter(7, bookId).code("20").message("offInfo=null").report("0");
				}
            	
            }else{
                String statMsg = "[" 
                        + novelCache.toString() +"," 
                        + serialNum +"," 
                        + NovelUtils.joinIds(chapStack, true) + "]";
                
                statEvent.log(2, new Object[]{15, novelCache});
    
                // 每次更新下载需要更新最新章节信息
                int prev = novelCache.totalSerialId;
                novelCache.totalSerialId = serialNum;
    
                if (novelCache.cpId == 0) {
                    // Computed before the stack rewinds curSerialId below, so the range starts
                    // from the old position: total 100 and cur 40 give start 41 and count 60.
                    int nProgressId = Math.min(novelCache.totalSerialId, novelCache.curSerialId + 1);
                    int nNoReadNum = Math.max(0, novelCache.totalSerialId - novelCache.curSerialId);	
                    
                    if( chapStack != null && chapStack.isEmpty() == false){         
                    	
                        // The lowest queued chapter is on top, so its id minus one becomes the new
                        // position: peek 35 gives cur 34, unless that is not below the total.
                        int curId = chapStack.peek().intValue() - 1;
    
                        statEvent.log(2, new Object[]{20, curId, novelCache.totalSerialId});
        
                        if (curId < novelCache.totalSerialId) {
                            LogUtils.t("NovelDataManager", "重置缓存进度" + novelCache + " -> cur_sid=" + curId);
                            novelCache.curSerialId = curId;
                        }
    
                        // 还有未获得的
                        novelCache.state = 1;
    
                    }
        
                    // Any position at or past the total is pulled back to it and the cache is
                    // marked complete.
                    if ( novelCache.curSerialId >= novelCache.totalSerialId) {
                        LogUtils.t("NovelDataManager", "修正缓存进度" + novelCache + " -> cur_sid=" + novelCache.totalSerialId);
    
                        statEvent.log(2, new Object[]{30, novelCache.curSerialId, novelCache.totalSerialId});
        
                        novelCache.curSerialId = novelCache.totalSerialId;
                        novelCache.state = 3;
                    }        
                    
                    LogUtils.t("NovelDataManager", "updateNovelCache: " + novelCache.describe(serialNum) + "; " + novelCache);
                    NovelOfflineManager.getInstance().updateCacheInfo(novelCache);
                    
                    // 如果缓存完毕,这通知用户
                    if (novelCache.curSerialId >= novelCache.totalSerialId && (chapStack == null || chapStack.isEmpty()) ) {
                        if ( prev == novelCache.totalSerialId && prev > 0) {
                            notifyCacheComplete(bookId, shelfCpId, serialNum, false);
                        } else {
                            String totalChapStack = NovelUtils.joinStack(getCachedStack(bookId));
                            
                            String logText = statMsg + "," + totalChapStack;
    
                            statEvent.log(2, new Object[]{40, totalChapStack});
                            
                            new NovelStatEvent(bookId).step(Integer.valueOf(19)).reason("CurSerialId>=TotalSerialId").extra("ext_msg", logText, true).report("fail");
                            
    						if(NovelQuanRequester.isActionOfType(Integer.valueOf(offlineType), 1)){
    							new StatReporter(7, bookId).code("20").message("CurSerialId>=TotalSerialId").report("0");
    						}                            
                        }
                    } else {
                        statEvent.log(2, new Object[]{35, nProgressId, nNoReadNum, novelCache.totalSerialId});
                        
                        // A zero result from requestContents means no request was sent for this
                        // range and stack, which is reported as a failure.
                        if (requestContents(bookId, shelfCpId, 0, nProgressId, nNoReadNum, novelCache.totalSerialId,
                                0, "", offlineType, 0, "", "", false, false, chapStack) == 0) {
                            try {
                            	statMsg += (","+ nProgressId + "," + nNoReadNum + "," + NovelUtils.joinIds(chapStack, true));
                            }catch(Throwable e){
                            	
                            }
                            new NovelStatEvent(bookId).step(Integer.valueOf(19)).reason("chpStack.isEmpty2").extra("ext_msg", statMsg, true).report("fail");
    
							if(NovelQuanRequester.isActionOfType(Integer.valueOf(offlineType), 1)){
								new StatReporter(7, bookId).code("20").message("chpStack.isEmpty2").report("0");
							}						
                        }
                    }
                } else {
                    if (chapStack == null || chapStack.isEmpty()){
                        new NovelStatEvent(bookId).step(Integer.valueOf(19)).reason("chpStack.isEmpty").extra("ext_msg", statMsg, true).report("fail");
    
						if(NovelQuanRequester.isActionOfType(Integer.valueOf(offlineType), 1)){
							new StatReporter(7, bookId).code("20").message("chpStack.isEmpty").report("0");
						}                    	
                    }else{
                    	requestContentsByStack(bookId, shelfCpId, 0, chapStack, 0, "", offlineType, 0, "", "", false, null, false);
                    }
                }
            }
        }else if( offlineType == 109){
            // Message 108 is the reply for the verification; its arg fields start at 0.
            Message toCheck = Message.obtain();
            toCheck.what = 108;
            toCheck.arg1 = 0;
            toCheck.arg2 = 0;
            
            // Same shelf 0 then shelf 18001 lookup as checkOfflineBookIntegrity; a book on neither
            // is only logged.
            NovelInfo info = this.getNovelInfo(bookId, 0, 0);
                
            if( info == null ){
                info = this.getNovelInfo(bookId, 0, 18001);
            }
            
            if( info == null){
                LogUtils.t("NovelDataManager","checkOfflineBookIntergrity has an error");
            }else{
                Stack<Integer> gaps = new Stack<Integer>();
                HashMap<Integer, Integer> payedChapters = new HashMap<Integer, Integer>();
                
                // Not paid and an empty paid-chapter map; Params kind 7 selects the
                // integrity-check task.
                NovelCacheEngine.getInstance().verifyCache(info,gaps,false,payedChapters,workHandler, toCheck,0, new CacheTask.Params(7));
            }
        }
	}

    /**
     * Handles message 102: param[1] must be the book's NovelInfo. It reports the offline download
     * as finished and dispatches a type-41 notice with finished set.
     */
    void handleContentOfflineRetry(Message msg){
    	LogUtils.t("NovelDataManager", "MSG_CONTENT_OFFLINE_RETRY");
    	
    	Object[] param = (Object[])msg.obj;
    	Boolean offlineRetry = (Boolean)param[0];
    	NovelInfo info = (NovelInfo)param[1];
    	
    	new NovelStatEvent(info).report("fin");

		new StatReporter(7, info.bookId).report("1");
        		
        NovelMessage notify = new NovelMessage(true, 41);
        notify.bookId = info.bookId;
        notify.finished = true;
        notify.refreshUi = false;
        
        messageSender.dispatch(notify);   		
    }
    
    /**
     * Handles message 108, the result of an integrity check, using the flag at param[0] and the
     * gap stack at param[2]. When the flag is false it either marks the offline check complete,
     * once NovelOfflineManager reports every record checked, or posts 107 to check the next book.
     * When true it fetches the gap chapters with action 109; onDataResponse posts 107 again once
     * that fetch finishes.
     */
    void handleCheckOfflineBookLoop(Message msg){
    	LogUtils.t("NovelDataManager", "handCheckOfflineBookLoop");
    	
     	Object[] param = (Object[])msg.obj;
    	Boolean offlineRetry = (Boolean)param[0];
    	LogUtils.t("NovelDataManager", "handCheckOfflineBookLoop:" + offlineRetry);
    	NovelInfo info = (NovelInfo)param[1];
    	Stack<Integer> stack = (Stack<Integer>)param[2];
    	int progressId = msg.arg1;
    	int totalChapters = msg.arg2;

    	if( !offlineRetry) {
	    	if(NovelOfflineManager.getInstance().isAllChecked()){
	    		LogUtils.t("NovelDataManager", "handCheckOfflineBookLoop game over");
                host().config.setOfflineChecked(true);
	    	}else{
	    		LogUtils.t("NovelDataManager", "handCheckOfflineBookLoop start");
	    		Message toCheck = Message.obtain();
		        toCheck.what = 107;
                workHandler.sendMessage(toCheck);
	    	}
    	}else{
	        requestContentsByStack(info.bookId, info.shelfCpId, 0, stack, 0, "", 
	    	              109, 0, "" ,
	    				  "", false, null, false);
    	}
    }
    
    /**
     * Destroy this instance
     */
    @Override
    public void destroy(String cpId){
    	// The quan cache for this cp id is cleared before the superclass releases its own state.
    	LogUtils.t("NovelDataManager", "on destory");
    	
    	this.getQuanManager().clearCache(cpId);
    	
    	super.destroy(cpId);
    }    
    @Override
    public boolean handleMessage(Message msg) {
        // Messages the superclass consumes never reach the switch; only unknown numbers (default)
        // return false.
        if (super.handleMessage(msg))
            return true;

        final int key = msg.what;
        
        LogUtils.t("NovelDataManager", "key:"+ key);
        
        switch (key) {
	        case 101:
	        {
	        	handleContentOffline(msg);
	        	return true;
	        }
	        
	        case 102:
	        	 
	        	handleContentOfflineRetry(msg);
	        	
	        	return true;
	        	
	        case 103:	
	        {
	        	LogUtils.t("NovelDataManager", "MSG_CHECK_DOWNLOAD_CALL_BACK +++++++");
	        	
	            // Message 103 ends the chapter check: the progress dialog closes and the result
	            // stack decides between the download prompt and an already-cached toast.
	            hideView(purchaseDialog);
	            purchaseDialog = null;
	            
	            Object[] param = (Object[])msg.obj;
	            
	            Boolean offlineRetry = (Boolean)param[0];	            	
		
	            LogUtils.t("NovelDataManager", "MSG_CHECK_DOWNLOAD_CALL_BACK:" + offlineRetry);
		
		        Stack<Integer> stack = (Stack<Integer>)param[2];
		        
		        if( stack.size() > 0){
		        	// arg1 carries the source cp id for the prompt; it is the shelf cp id when the
		        	// check came from onDataResponse type 19.
		        	showBookOfflineDialog(pendingInfo,msg.arg1, stack);
		        }else{
		            MttToaster.show(NovelStrings.bookAlreadyCached, 0);
		                
		            this.dialogHost = null;//释放插件接口
		            new NovelStatEvent(pendingInfo.bookId).step(Integer.valueOf(2)).reason("MSG_CHECK_DOWNLOAD_CALL_BACK").report("fin");
		        }
		        
		        return true;
		    }
	        case 104:	
	        	 
	        	handleContentSaveCallback(msg);
	            
	        	break;
			case 107: {
				LogUtils.t("NovelDataManager", "MSG_CHECK_OFFLINE_BOOK +++++++");
				// The integrity scan runs on a clone of the cache records so that iteration is not
				// affected by changes to the manager's list; the records themselves are shared.
				if (host().config.isOfflineCheckDisabled() == false) {
				    checkOfflineBookIntegrity((ArrayList)NovelOfflineManager.getInstance().getCacheInfos().clone());		            
	            } 
				return true;
			}
	        case 108:
	        {
	        	LogUtils.t("NovelDataManager", "MSG_CHECK_OFFLINE_BOOK_LOOP +++++++");
	        	handleCheckOfflineBookLoop(msg);  
	        	return true;
	        }   	        
            case 111:
                // Message 111 resumes downloads after the network returns.
                onConnectivityHave();
                break;

            case 112: {
                int doneSerialId = msg.arg2;
                int cacheChpNum = msg.arg1;
                NovelInfo info = (NovelInfo) msg.obj;
                LogUtils.t("NovelDataManager", "doneSerialId:" + doneSerialId + ", cacheChpNum:" + cacheChpNum + ", novelInfo:" + info);
                
                // Message 112 requests read-ahead chapters after doneSerialId. Nothing is
                // requested once the book is fully fetched, or for a non-free book once the free
                // chapters are done. For non-free books freeSerialNum is unboxed here, so it must
                // be set.
                if( doneSerialId >= info.serialNum){
                    return true;    // 已获取完所有数据不用再预加载
                }
                
                if( info.isFreeBook() == false && doneSerialId >= info.freeSerialNum){
                    return true;
                }

                // When the window passes the last free chapter, only the free part is requested:
                // done 18, count 5 and free 20 give 18+1+5 = 24 > 20, so chapters 19 and 20 (count
                // 2).
                if( info.isFreeBook() == false && doneSerialId+1+cacheChpNum > info.freeSerialNum ){
                    int freeSerialNum =   info.freeSerialNum!=null?(int) info.freeSerialNum.longValue():0;
                    requestContents(info.bookId, info.shelfCpId, info.cpBookId, doneSerialId+1, freeSerialNum-doneSerialId, info.serialNum,
                            0, "", 103, 0, "", "", false, false, null);
                    LogUtils.t("NovelDataManager", "doBookPrefetch start:" + (doneSerialId+1) + "|end:" + (freeSerialNum-doneSerialId));
                }else{
                    // Otherwise the count is capped at the chapters left: done 40, count 5 and
                    // serialNum 42 request 2 chapters starting at 41.
                    requestContents(info.bookId, info.shelfCpId, info.cpBookId, doneSerialId+1, Math.min(cacheChpNum, info.serialNum-doneSerialId), info.serialNum,
                            0, "", 103, 0, "", "", false, false, null);
                    LogUtils.t("NovelDataManager", "doBookPrefetch start:" + (doneSerialId+1) + "|end:" + Math.min(cacheChpNum, info.serialNum-doneSerialId));
                }
                
                break;
            }

            case 113:    
                handleCacheCheckResult(msg);
                break;      
	        default:
	            return false;
        }
        return true;
    }
	
	public QuanInfo getQuanInfo(String bookId){
		// Delegates to the quan manager, which the constructor has already created.
		return getQuanManager().getBookQuanInfo(bookId);
	}
	
	/**
	 * For each cache record with no running task, cpId 0, state 3 and curSerialId below
	 * totalSerialId, starts a resume task (action 111) up to the stored total and marks the task
	 * as running. A book with no entry in offlineTasks counts as having no task. Web books with
	 * cache state 1 and a source URL reload their chapter data instead.
	 */
	protected void onConnectivityHave()
    {
        LogUtils.t( "NovelDataManager", "onConnectivityHave");
        
        for (CacheInfo cacheInfo : NovelOfflineManager.getInstance().getCacheInfos()) {
            
            boolean taskExists;
            if (offlineTasks.containsKey(cacheInfo.bookId)) {
                taskExists = (Boolean) offlineTasks.get(cacheInfo.bookId);
            } else {
                taskExists = false;
            }
            
            LogUtils.t("NovelDataManager", "onConnectivityHave isExsitTask:"+taskExists+", offline data:" + cacheInfo);
    
            if (taskExists == false && cacheInfo.curSerialId < cacheInfo.totalSerialId 
            		&& cacheInfo.cpId == 0
                    && cacheInfo.state == 3 )
            {   // 全量缓存续章下载   
                
        		new NovelStatEvent(cacheInfo.bookId).count("cnn_hav", Integer.valueOf(cacheInfo.cpId));

                NovelInfo info = new NovelInfo();
                info.bookId = cacheInfo.bookId;
                info.serialNum = cacheInfo.totalSerialId;
                info.sourceCpId = cacheInfo.cpId;
                // The record's cpId is used for both the source and shelf cp id, so the resumed
                // task looks up the book on that shelf.
                info.shelfCpId = cacheInfo.cpId;
                startOfflineTask(info  , 111);
                offlineTasks.put(cacheInfo.bookId, true);
            }else if( cacheInfo.state == 1){
                NovelInfo info = getInstance().getNovelInfo(cacheInfo.bookId, 2, 0);
                
                if( info != null && info.isWebBook() && TextUtils.isEmpty(info.sourceUrl) == false ){
                    NovelInterfaceImpl.getInstance().sContext.getChapterDataSource().load(cacheInfo.bookId, 
                            info.sourceUrl, 5, 2, false, 
                            null, 1);
                }
            }
        }

    }
    
 // 数据管理对象，只限于支付交互使用
    public NovelReadActionDataManager getReadActionManager(){
    	// Created on first use with the shared dbHelper and messageSender.
    	if(this.readActionManager==null){
    		this.readActionManager = new NovelReadActionDataManager(dbHelper, messageSender);
    	}
    	
    	return this.readActionManager;
    }
     
    
    public NovelQuanDataManager getQuanManager(){
    	// Lazily created with messageSender and this manager, so later calls reuse the same
    	// instance and its cache until destroy clears it.
    	if(this.quanManager == null){
    		this.quanManager = new NovelQuanDataManager(messageSender, this);
    	}
     	
     	return this.quanManager;
     }
    
}
