/*
 * Runs automatic reading in one of two ways, chosen by the stored auto-read type. In the page
 * type, it runs its own timers on a main-looper Handler. A next-page message fires after
 * curAutoSpeed seconds, and move messages every 10 ms report the elapsed fraction of that period
 * to the AutoPointerListener. In the pointer type, it hands the work to the reader: action 37 with
 * a speed value starts it, action 39 stops it, and the reader is switched to mode 7 first.
 * handleAutoReadAction is the entry point, and queued messages other than the reset act only in
 * the expected autoReadState. Once kill is called, handleMessage ignores every later message.
 */
package com.tencent.mtt.external.novel.engine;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.base.ui.ToastHelper;
import com.tencent.mtt.browser.setting.manager.SettingManager;
import com.tencent.mtt.external.novel.base.data.ReaderMode;
import com.tencent.mtt.external.novel.base.ui.AutoPointerListener;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.res.NovelStrings;

/**
 * Implements Handler.Callback so the handler built in the constructor delivers its messages to
 * handleMessage on the main thread.
 */
public class NovelAutoReadController implements Handler.Callback{
    private static final int MSG_RESET_POINTER = 36;
    private static final int MSG_PAUSE_AUTO_POINTER = 35;
    private static final int MSG_RESTART_AUTO_POINTER = 34;
    private static final int MSG_START_AUTO_POINTER = 33;
    private static final int MSG_AUTO_POINTER_MOVE = 32;
    private static final int MSG_AUTO_NEXT_PAGE = 31;
    
    /**
     * Auto-read types, persisted through SettingManager.setAutoReadType. PAGE runs the local
     * timers, and POINTER delegates to the reader.
     */
    private static final int AUTO_READ_TYPE_PAGE = 0;
    private static final int AUTO_READ_TYPE_POINTER = 1;

    private static final int AUTO_READ_STATE_STOP = 51;
    private static final int AUTO_READ_STATE_START = 52;
    private static final int AUTO_READ_STATE_PAUSE = 53;

    /**
     * Action codes accepted by handleAutoReadAction: 18 and 19 switch the type, and the rest act
     * on the current type.
     */
    private static final int ACTION_START_AUTO_READ = 13;
    private static final int ACTION_STOP_AUTO_READ = 14;
    private static final int ACTION_PAUSE_AUTO_READ = 15;
    private static final int ACTION_RESUME_AUTO_READ = 16;
    private static final int ACTION_STOP_AUTO_READ_QUIETLY = 17;
    private static final int ACTION_VERTICAL_AUTO_READ = 18;
    private static final int ACTION_HORIZONTAL_AUTO_READ = 19;

    /**
     * Codes passed as the first argument of AutoPointerListener.onPointerAction.
     */
    private static final int POINTER_ACTION_MOVE = 1;
    private static final int POINTER_ACTION_RESET = 2;
    private static final int POINTER_ACTION_START = 3;

    /**
     * Reader mode that startAutoFlip and sendStartFlipAction set before sending action 37.
     */
    private static final int READER_MODE_FLIP = 7;
       
    IReader reader = null;
    
    Handler mainHandler = null;
    AutoPointerListener pointerListener = null;
    
    /**
     * Set by kill and never cleared; once true, handleMessage returns false without acting.
     */
    boolean killed = false;
    
    /**
     * Seconds per page, kept within 1..30 by adjustAutoSpeed. The 16 is replaced in the
     * constructor by the stored speed for the stored type.
     */
    int curAutoSpeed = 16;
    /**
     * Speed in effect when the pointer was last paused, restarted or the type applied.
     * MSG_RESTART_AUTO_POINTER compares it with curAutoSpeed to rescale progress made at the old
     * speed.
     */
    int lastAutoSpeed = curAutoSpeed;

    int autoReadState = AUTO_READ_STATE_STOP;
    int autoReadType = AUTO_READ_TYPE_PAGE; 
    
    /**
     * Move bookkeeping: moveStartTime is when the current page period began and moveLastTime is
     * the last tick, so their difference is the progress kept across a pause.
     */
    int pointerMoveCount = 0;
    long moveStartTime = 0;
    long moveLastTime = 0;
    
    /**
     * Reads the stored type and that type's speed. The handler is bound to the main looper with
     * this object as callback, so handleMessage runs on the main thread whichever thread posts.
     */
    public NovelAutoReadController(IReader reader,AutoPointerListener pointerListener) {
        
        this.reader = reader;
        this.pointerListener = pointerListener;
        
        applyAutoReadType(SettingManager.getInstance().getAutoReadType());
        
        mainHandler = new Handler(Looper.getMainLooper(),this);
    }
    
    /**
     * Switches type and reloads that type's stored speed. lastAutoSpeed is set equal, so the next
     * restart does not rescale across the switch. The type is written back to settings, so
     * reloadAutoSpeed rewrites the value it just read.
     */
    private void applyAutoReadType(int readType){
        autoReadType = readType;
        if (autoReadType == AUTO_READ_TYPE_PAGE) {
            curAutoSpeed = SettingManager.getInstance().getPageAutoSpeed();
        } else {
            curAutoSpeed = SettingManager.getInstance().getPointerAutoSpeed();
        }
        lastAutoSpeed = curAutoSpeed;

        SettingManager.getInstance().setAutoReadType(readType);
    }
    
    /**
     * Writes to the setting of the current type, so each type keeps its own speed.
     */
    private void saveAutoSpeed(int speed){
        SettingManager settings = SettingManager.getInstance();
        if (autoReadType == AUTO_READ_TYPE_PAGE) {
            settings.setPageAutoSpeed(speed);
        } else {
            settings.setPointerAutoSpeed(speed);
        }        
    }
    
    /**
     * Speed is inverted as 31 - curAutoSpeed, so 30 seconds per page becomes 1, 1 second becomes
     * 30, and the default 16 becomes 15.
     */
    private void startAutoFlip(boolean showTips) {
        
      if (showTips)
          ToastHelper.show(NovelStrings.autoReadStartTip,1);
      
      autoReadState = AUTO_READ_STATE_START;
      Bundle input = new Bundle();
      input.putInt("Speed", 31-curAutoSpeed);
      
      if (NovelInterfaceImpl.getInstance().sContext.readerMode.getMode() != READER_MODE_FLIP) {
          NovelInterfaceImpl.getInstance().sContext.getController().setMode(READER_MODE_FLIP,reader);
      }
      reader.doAction(37, input,null);
    }

    /**
     * Stops reader-side auto reading with action 39. When the stored reader mode is not 7, that
     * stored mode is set on the controller again.
     */
    private void stopAutoFlip(boolean showTips) {
      
      if (showTips)
          ToastHelper.show(NovelStrings.autoReadStopTip,1);
      
      autoReadState = AUTO_READ_STATE_STOP;
      Bundle input = new Bundle();
      reader.doAction(39, input,null);
      
      ReaderMode readerMode = NovelInterfaceImpl.getInstance().sContext.readerMode;
      if (readerMode.getMode() != READER_MODE_FLIP) {
          NovelInterfaceImpl.getInstance().sContext.getController().setMode(readerMode.getMode(),reader);
      }        
    }
    
    /**
     * Removes every pending timer message except a reset, then posts a reset so the listener
     * clears its pointer on the main thread.
     */
    private void stopAutoPointer(boolean showTips) {
        if (showTips)
            ToastHelper.show(NovelStrings.autoReadStopTip,1);
        
        autoReadState = AUTO_READ_STATE_STOP;
        mainHandler.removeMessages(MSG_AUTO_NEXT_PAGE);
        mainHandler.removeMessages(MSG_START_AUTO_POINTER);
        mainHandler.removeMessages(MSG_AUTO_POINTER_MOVE);
        mainHandler.removeMessages(MSG_RESTART_AUTO_POINTER);
        mainHandler.removeMessages(MSG_PAUSE_AUTO_POINTER);
        mainHandler.sendEmptyMessage(MSG_RESET_POINTER);
      }
    
    /**
     * Same steps as stopAutoFlip without the toast.
     */
    private void stopAutoFlipQuietly(){
        autoReadState = AUTO_READ_STATE_STOP;
        Bundle input = new Bundle();
        reader.doAction(39, input,null);
        
        ReaderMode readerMode = NovelInterfaceImpl.getInstance().sContext.readerMode;
        if (readerMode.getMode() != READER_MODE_FLIP) {
            NovelInterfaceImpl.getInstance().sContext.getController().setMode(readerMode.getMode(),reader);
        }           
    }

    /**
     * The first turn comes after curAutoSpeed seconds (16 gives 16000 ms). The start message,
     * posted at once, begins the pointer animation for that same period.
     */
    private void startAutoPage(boolean showTips) { 
        autoReadState = AUTO_READ_STATE_START;
        
        if (showTips)
            ToastHelper.show(NovelStrings.autoReadStartTip,1);
        
        long nextTime = 1 * curAutoSpeed * 1000;
        mainHandler.sendEmptyMessageDelayed(MSG_AUTO_NEXT_PAGE,nextTime);
        mainHandler.sendEmptyMessage(MSG_START_AUTO_POINTER);
    }
    
    /**
     * Pauses reader-side reading without changing autoReadState or the reader mode.
     */
    private void sendStopFlipAction() {

        Bundle input = new Bundle();
        reader.doAction(39, input,null);
    }

    /**
     * Resumes with the current speed, so a speed changed during the pause takes effect.
     * autoReadState is not changed.
     */
    private void sendStartFlipAction() {

        Bundle input = new Bundle();
        input.putInt("Speed", 31-curAutoSpeed);
        if (NovelInterfaceImpl.getInstance().sContext.readerMode.getMode() != READER_MODE_FLIP) {
            NovelInterfaceImpl.getInstance().sContext.getController().setMode(READER_MODE_FLIP,reader);
        }
        reader.doAction(37, input,null);
    }
        
    /**
     * Does nothing when stopped. Otherwise it clears every pending timer message and starts a
     * fresh full period, because MSG_START_AUTO_POINTER resets moveStartTime and drops the
     * progress on the current page.
     */
    private void resumeAutoPage() {
        if (autoReadState == AUTO_READ_STATE_STOP)
            return;
        
        autoReadState = AUTO_READ_STATE_START;
        mainHandler.removeMessages(MSG_AUTO_NEXT_PAGE);
        mainHandler.removeMessages(MSG_START_AUTO_POINTER);
        mainHandler.removeMessages(MSG_AUTO_POINTER_MOVE);
        mainHandler.removeMessages(MSG_RESTART_AUTO_POINTER);
        mainHandler.removeMessages(MSG_PAUSE_AUTO_POINTER);        
        
        long nextTime = 1 * curAutoSpeed * 1000;
        mainHandler.sendEmptyMessageDelayed(MSG_AUTO_NEXT_PAGE,nextTime);
        mainHandler.sendEmptyMessage(MSG_START_AUTO_POINTER);
    }
    
    /**
     * Drops pending next-page, start and move messages, so the pointer freezes at its last tick
     * while moveLastTime - moveStartTime keeps the progress. A queued restart still arrives but
     * acts only in the start state.
     */
    private void pauseAutoPointer(){
        autoReadState = AUTO_READ_STATE_PAUSE;
        mainHandler.removeMessages(MSG_AUTO_NEXT_PAGE);
        mainHandler.removeMessages(MSG_START_AUTO_POINTER);
        mainHandler.removeMessages(MSG_AUTO_POINTER_MOVE);        
        mainHandler.sendEmptyMessage(MSG_PAUSE_AUTO_POINTER);
    }
    
    /**
     * Does nothing when stopped; otherwise the restart message resumes the timers from the
     * progress saved at the pause.
     */
    private void restartAutoPointer(){
        if (autoReadState == AUTO_READ_STATE_STOP)
            return;
        else
            autoReadState = AUTO_READ_STATE_START;
        mainHandler.sendEmptyMessage(MSG_RESTART_AUTO_POINTER);
    }
    
    /**
     * The first switch handles type changes. 19 moves to the pointer type and 18 to the page type,
     * each stopping the old kind and starting the new one, and it returns early if that type is
     * already set. Every action then reaches the second switch, where 18 and 19 match no case.
     */
    public void handleAutoReadAction(int action,boolean showTips) {

        LogUtils.t("NovelAutoReadController","handleAutoReadAction action:"+action+", toast:"+showTips+", mAutoReadType:"+autoReadType+", mAutoReadState:"+autoReadState);
        
        if (null == reader)
            return;   
        
        switch(action){
            case ACTION_HORIZONTAL_AUTO_READ:
                if (autoReadType != AUTO_READ_TYPE_POINTER){
                    applyAutoReadType(AUTO_READ_TYPE_POINTER);
                    stopAutoPointer(showTips);
                    startAutoFlip(showTips);                    
                } else
                    return;
                break;
            case ACTION_VERTICAL_AUTO_READ:
                if (autoReadType != AUTO_READ_TYPE_PAGE) {
                    applyAutoReadType(AUTO_READ_TYPE_PAGE);
                    stopAutoFlip(showTips);
                    startAutoPage(showTips);
                } else 
                    return;
                break;
            default:
                break;
                
        }
        
        // Page type: each action works on the local timers and the autoReadState they check.
        if (autoReadType == AUTO_READ_TYPE_PAGE) {
            switch (action) {
                case ACTION_START_AUTO_READ:
                    startAutoPage(showTips);
                    break;
                case ACTION_STOP_AUTO_READ:
                    stopAutoPointer(showTips);
                    break;
                case ACTION_PAUSE_AUTO_READ:
                    pauseAutoPointer();
                    break;
                case ACTION_RESUME_AUTO_READ:
                    restartAutoPointer();
                    break;
                case ACTION_STOP_AUTO_READ_QUIETLY:
                    resumeAutoPage();
                    break;
            }
        } else {
            // Pointer type: pause and resume only send actions 39 and 37, so autoReadState stays
            // START through such a pause.
            switch (action){
                case ACTION_START_AUTO_READ:
                    startAutoFlip(showTips);
                    break;
                case ACTION_STOP_AUTO_READ:
                    stopAutoFlip(showTips);
                    break;
                case ACTION_PAUSE_AUTO_READ:
                    sendStopFlipAction();
                    break;
                case ACTION_RESUME_AUTO_READ:
                    sendStartFlipAction();
                    break;
                case ACTION_STOP_AUTO_READ_QUIETLY:
                    stopAutoFlipQuietly();
                    break;
            }
        }
        LogUtils.t("NovelAutoReadController","handleAutoReadAction end, mAutoReadState:"+autoReadState+", mAutoReadType:"+autoReadType);            
    }
    
    public boolean isAutoReading() {
        return autoReadState == AUTO_READ_STATE_START ||
                autoReadState == AUTO_READ_STATE_PAUSE;
    }

    /**
     * Steps the speed by one second, clamped to 1..30, and returns false once the result sits on a
     * bound. For example, 2 reduced becomes 1 and returns false, and 1 reduced stays 1 and also
     * returns false. The value is saved for the current type, and lastAutoSpeed is left alone so a
     * later restart can rescale. A pending next-page message keeps the delay it was posted with.
     */
    public boolean adjustAutoSpeed(boolean reduce) {
        boolean success = true;
        LogUtils.t("NovelAutoReadController","mCurAutoSpeed:"+curAutoSpeed+", plus:"+reduce+", mLstAutoSpeed:"+lastAutoSpeed);
        if (reduce) { // 减小
            --curAutoSpeed;
            if (curAutoSpeed < 1) {  // 限制最小减到1s
                curAutoSpeed = 1;
            }
            if (curAutoSpeed <= 1) {
                success = false;
            }
        } else { // 加大
            ++curAutoSpeed;
            if (curAutoSpeed > 30) { // 限制最大加到30s
                curAutoSpeed = 30;
            }
            if (curAutoSpeed>=30) {
                success = false;
            }            
        }
        
        saveAutoSpeed(curAutoSpeed);

        LogUtils.t("NovelAutoReadController","mCurAutoSpeed:"+curAutoSpeed+", mLstAutoSpeed:"+lastAutoSpeed);
        return success;
    }
    
    public boolean isPointerType(){
        return autoReadType == AUTO_READ_TYPE_POINTER;
    }
    
    /**
     * Applies the same bounds as adjustAutoSpeed without changing anything: true means one more
     * step is possible.
     */
    public boolean canAdjustAutoSpeed(boolean increase) {
        if (increase){
            if (curAutoSpeed>=30) {
                return false;
            }
        } else {
            if (curAutoSpeed<=1) {
                return false;
            }
        }
        
        return true;
    }
    
    public int getAutoSpeed(){
        return curAutoSpeed;
    }
    
    /**
     * Only blocks message handling; queued messages stay queued and are ignored when delivered.
     */
    public void kill(){
        killed = true;
        LogUtils.t("NovelAutoReadController","mKillHandler:"+killed);
    }
    
    /**
     * Re-reads the stored type and its speed; running timers and reader flipping are not
     * restarted.
     */
    public void reloadAutoSpeed() {
        applyAutoReadType(SettingManager.getInstance().getAutoReadType());
    }    
 
    
    /**
     * Returns false without acting once killed; otherwise it returns true for every known code.
     */
    @Override
    public boolean handleMessage(Message msg) {

        int what = msg.what;
        boolean result = false;
        
        if (killed) {
            return false;
        }
        
        switch(what) {
            case MSG_AUTO_NEXT_PAGE:
            {
                result = true;
                LogUtils.t("NovelAutoReadController","MEG_AUTO_NEXT_PAGE:"+autoReadState);
                // Turns the page with reader action 17 only while started, then drops queued move
                // ticks and resets the pointer. No new next-page message is posted here.
                if (autoReadState == AUTO_READ_STATE_START){
                    reader.doAction(17, null, null);
                    mainHandler.removeMessages(MSG_AUTO_POINTER_MOVE);
                    pointerListener.onPointerAction(POINTER_ACTION_RESET, 0, 0);
                }             
            }
            break;
            case MSG_AUTO_POINTER_MOVE:
            {
                result = true;
                if (autoReadState == AUTO_READ_STATE_START) {
                    // factor is elapsed time over the period: 4000 ms into a 16 s period gives
                    // 0.25. Nothing clamps it, so a late turn can push it past 1. Ticks repost
                    // every 10 ms until the state leaves START or the move messages are removed.
                    long totalTime = 1 * curAutoSpeed * 1000;
                    float factor = 0;
                    moveLastTime = System.currentTimeMillis();
                    factor = (float)(moveLastTime-moveStartTime)/totalTime;
                    pointerListener.onPointerAction(POINTER_ACTION_MOVE,factor,pointerMoveCount);
                    pointerMoveCount++;
                    if (pointerMoveCount % 50 == 0)
                        LogUtils.t("NovelAutoReadController","MEG_AUTO_POINTER_MOVE count:"+pointerMoveCount+", "+moveLastTime+", "+moveStartTime);
                    mainHandler.sendEmptyMessageDelayed(MSG_AUTO_POINTER_MOVE, 10);
                }
            }
            break;
            case MSG_START_AUTO_POINTER:
                LogUtils.t("NovelAutoReadController","MEG_AUTO_POINTER_START:"+autoReadState);
                result = true;
                if (autoReadState == AUTO_READ_STATE_START) {
                    pointerListener.onPointerAction(POINTER_ACTION_START,0,0);
                    // Restarts the period clock, so factor counts up from 0 against the next-page
                    // delay posted with the start message.
                    pointerMoveCount = 0;
                    moveStartTime = System.currentTimeMillis();
                    moveLastTime = moveStartTime;
                    mainHandler.sendEmptyMessage(MSG_AUTO_POINTER_MOVE);
                    LogUtils.t("NovelAutoReadController","MEG_AUTO_POINTER_START count:"+pointerMoveCount+", mMoveStart:"+moveStartTime);
                }
                break;
            case MSG_RESTART_AUTO_POINTER:
                LogUtils.t("NovelAutoReadController","MEG_AUTO_POINTER_RESTART:"+autoReadState);
                result = true;
                if (autoReadState == AUTO_READ_STATE_START) {
                
                long speedTime = moveLastTime - moveStartTime;  // 已经消耗了的速度时间
                                
                LogUtils.t("NovelAutoReadController", "MEG_AUTO_POINTER_RESTART mMoveLast:"+moveLastTime+", mMoveStart:"+moveStartTime+", mLstAutoSpeed:"+lastAutoSpeed+", mCurAutoSpeed:"+curAutoSpeed);
                
                // 根据已走时间和速度计算当前应该有位移
                long curTime = System.currentTimeMillis();
                moveStartTime = curTime - speedTime;                    // 假设从当前起已经匀速到达了上次位置
                LogUtils.t("NovelAutoReadController", "MEG_AUTO_POINTER_RESTART speedTime:"+speedTime+", curTime:"+curTime+", mMoveStart"+moveStartTime);
                
                long lastSpeedTime = lastAutoSpeed * 1 * 1000;
                long curSpeedTime = curAutoSpeed * 1 * 1000;                    
                    
                // 调整MoveStart
                if (lastAutoSpeed != curAutoSpeed){
                    // Rescales elapsed time to the new period so the fraction is kept. With a last
                    // speed of 10 s, 4000 ms elapsed and a new speed of 20 s, 20000*4000/10000 =
                    // 8000 ms, still 0.4 of the period, and the next page fires after 20000 - 8000
                    // = 12000 ms.
                    moveStartTime = curTime - curSpeedTime * speedTime / lastSpeedTime;
                    LogUtils.t("NovelAutoReadController", "MEG_AUTO_POINTER_RESTART mMoveStart:"+moveStartTime);                        
                }                    
                
                // Recorded so later restarts compare against the speed now in use.
                lastAutoSpeed = curAutoSpeed;
                LogUtils.t("NovelAutoReadController","MEG_AUTO_POINTER_RESTART nextpage time:"+Math.max(0, curSpeedTime-(curTime-moveStartTime)));
                // Math.max keeps the delay non-negative when the progress already reached the
                // whole period.
                mainHandler.sendEmptyMessageDelayed(MSG_AUTO_NEXT_PAGE, Math.max(0, curSpeedTime-(curTime-moveStartTime)));
                
                // moveStartTime is not reset here, so the move ticks continue from the saved
                // fraction instead of from 0.
                pointerListener.onPointerAction(POINTER_ACTION_START, 0, 0);
                mainHandler.sendEmptyMessage(MSG_AUTO_POINTER_MOVE);
                }
                break;
            case MSG_PAUSE_AUTO_POINTER:
                LogUtils.t("NovelAutoReadController","MEG_AUTO_POINTER_PUASE:"+autoReadState);               
                result = true;
                if (autoReadState == AUTO_READ_STATE_PAUSE) {
                    LogUtils.t("NovelAutoReadController","MEG_AUTO_POINTER_PUASE mLstAutoSpeed:"+lastAutoSpeed+", mCurAutoSpeed:"+curAutoSpeed);
                    // Takes the speed at pause time, so on restart only changes made while paused
                    // are rescaled.
                    lastAutoSpeed = curAutoSpeed;
                }
                break;
            case MSG_RESET_POINTER:{
                LogUtils.t("NovelAutoReadController","MEG_AUTO_POINTER_RESET");
                result = true;
                // Runs whatever the state, so a stop always clears the pointer.
                pointerListener.onPointerAction(POINTER_ACTION_RESET, 0, 0);
            }
            break;
            default:
                break;         
        }
        
        return result;
    }    
}
