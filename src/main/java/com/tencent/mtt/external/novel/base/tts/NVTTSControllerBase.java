package com.tencent.mtt.external.novel.base.tts;

import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.base.ui.dialog.QBAlertDialog;
import com.tencent.mtt.base.ui.dialog.QBAlertDialogBuilder;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.core.NovelContextBase;

import java.util.LinkedList;

/**
 * Read-aloud state shared by the controller: the player, the queue of items not yet played, the reading cursor,
 * pending page/chapter operations, voice flags, audio focus and the wake lock kept while playing.
 * getState(): 0 idle, 1 paused, 2 playing, 102 restart from the page pending, 103 re-synthesis pending.
 */
public abstract class NVTTSControllerBase implements Handler.Callback {
    protected final NovelContextBase context;
    protected TtsPlayer player;
    protected final Handler handler = new Handler(Looper.getMainLooper(), this);
    protected int pendingState = 0;
    protected final LinkedList<TtsItem> pendingOps = new LinkedList<TtsItem>();
    protected final LinkedList<TtsItem> queue = new LinkedList<TtsItem>();
    protected final TtsItem nextItem = new TtsItem();
    protected TtsItem cursor = nextItem;
    protected int pendingParaId = -1;
    protected int pendingSeek = 0;
    protected PauseDialog pauseDialog;
    /** [0] voice last synthesized, [1] voice selected; true = female. */
    protected final boolean[] voiceFlags = {true, true};
    protected AudioFocusListener audioFocusListener;
    protected final PlaybackLock playbackLock = new PlaybackLock();
    protected long firstSoundTick;
    protected boolean pageActive;
    protected int pauseFlag;

    public NVTTSControllerBase(NovelContextBase context) {
        this.context = context;
    }

    public NovelContextBase getNovelContext() {
        return context;
    }

    public int getState() {
        int state = player != null ? player.getState() : 0;
        return state != 0 ? state : pendingState;
    }

    /** reason 1 (user key, menu or tap) pauses with the read-aloud menu; 0 (unexpected page turn) and 2 (focus lost,
     * page hidden, purchase reached) pause with a dialog. */
    public void pauseAndShowDialog(int reason) {
        onPlayStateChange(reason == 1 ? 1 : 3, R.string.tts_unavailable_title, android.R.string.ok);
    }

    /** Shows a message (type 3: reading cannot go on, e.g. the next chapter cannot be loaded) and pauses. */
    public void showPrompt(int type, int msgResId, int titleResId) {
        Context ctx = ContextHolder.getAppContext();
        if (type == 3 && getState() == 2) {
            onPlayStateChange(1, titleResId, android.R.string.ok);
        }
        QBAlertDialog dialog = new QBAlertDialogBuilder().setTitle(ctx.getString(titleResId))
                .setMessage(ctx.getString(msgResId)).setPositiveButton(ctx.getString(android.R.string.ok), 1).create();
        dialog.setButtonClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /** A purchase button of the reader was tapped: reading pauses while the user buys. */
    public void onViewTagClick(int viewTag) {
        if (getState() == 2) {
            onPlayStateChange(1, R.string.tts_unavailable_title, android.R.string.ok);
        }
    }

    /** The pay flow ended: reading paused for it goes on. */
    public void onPayFlowFinished() {
        if (getState() == 1) {
            resumePlayback();
        }
    }

    public abstract void onPlayStateChange(int newState, int dialogTitleId, int positiveButtonId);

    public abstract void onSoundFocusLoss(int reason);

    public abstract void startPlay();

    public abstract void onTtsCancelled();

    protected abstract void resumePlayback();

    protected abstract void stopAndResume();

    /** The dialog shown while reading is paused: the positive button resumes, the other ends reading. */
    public static class PauseDialog {
        final QBAlertDialog dialog;

        public PauseDialog(final NVTTSControllerBase ctl, String message, String positiveText, String cancelText) {
            dialog = new QBAlertDialogBuilder().setMessage(message).setPositiveButton(positiveText, 1)
                    .setNegativeButton(cancelText, 3).create();
            dialog.setButtonClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog.dismiss();
                    ctl.pauseDialog = null;
                    if (v.getId() == QBAlertDialog.BTN_ID_POSITIVE) {
                        ctl.stopAndResume();
                    } else {
                        ctl.onTtsCancelled();
                    }
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface d) {
                    ctl.pauseDialog = null;
                }
            });
            dialog.show();
        }

        public void dismiss() {
            dialog.dismiss();
        }
    }

    /** Hands audio-focus losses to the controller on the main thread. */
    public static class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
        final NVTTSControllerBase ctl;

        public AudioFocusListener(NVTTSControllerBase ctl) {
            this.ctl = ctl;
        }

        public void onAudioFocusChange(final int change) {
            if (change < 0) {
                ctl.handler.post(new Runnable() {
                    public void run() {
                        ctl.onSoundFocusLoss(change);
                    }
                });
            }
        }
    }

    /** Keeps the CPU awake while reading aloud; releasing when not held is harmless. */
    public static class PlaybackLock {
        PowerManager.WakeLock lock;

        public synchronized void acquire() {
            try {
                if (lock == null) {
                    PowerManager pm = (PowerManager) ContextHolder.getAppContext().getSystemService(Context.POWER_SERVICE);
                    lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "novel:tts");
                    lock.setReferenceCounted(false);
                }
                lock.acquire();
            } catch (RuntimeException e) {
                lock = null;
            }
        }

        public synchronized void release() {
            if (lock != null && lock.isHeld()) {
                lock.release();
            }
        }
    }
}
