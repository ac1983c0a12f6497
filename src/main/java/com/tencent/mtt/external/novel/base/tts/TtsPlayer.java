package com.tencent.mtt.external.novel.base.tts;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.external.novel.base.core.NovelContextBase;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Speaks read-aloud items one after another through Android's TextToSpeech. It pulls items from its callback
 * (polling while none are ready), reports each item as playing and finished (page and chapter separators too,
 * without speaking them) and reports engine errors. State: 0 idle, 1 paused, 2 playing.
 */
public class TtsPlayer {
    public interface Callback {
        void fillTtsData(List<TtsItem> out);

        void queueTtsPlaying(TtsItem item);

        void queueTtsFinished(TtsItem item);

        void onTtsError(String msg);
    }

    static final long POLL_MS = 300;

    final Callback callback;
    final Context context;
    final Handler handler = new Handler(Looper.getMainLooper());
    final LinkedList<TtsItem> items = new LinkedList<TtsItem>();
    TextToSpeech tts;
    boolean ready, waitingForEngine;
    int state = 0;
    TtsItem current;
    int speakBase;
    String utteranceId;
    int sequence;
    final Runnable next = new Runnable() {
        public void run() {
            playNext();
        }
    };

    public TtsPlayer(Callback callback, NovelContextBase context) {
        this.callback = callback;
        Context ctx = context != null ? context.appContext : null;
        this.context = ctx != null ? ctx : ContextHolder.getAppContext();
    }

    public int getState() {
        return state;
    }

    public TtsItem getCurrentItem() {
        return current;
    }

    public void start(boolean female) {
        stopSpeech();
        items.clear();
        current = null;
        state = 2;
        ensureEngine();
        tts.setPitch(female ? 1.15f : 0.8f);
        handler.post(next);
    }

    public void pause() {
        if (state == 2) {
            state = 1;
            stopSpeech();
        }
    }

    public void resume() {
        if (state == 1) {
            state = 2;
            if (current != null && current.type == 0) {
                speakCurrent();
            } else {
                handler.post(next);
            }
        }
    }

    public void stop() {
        state = 0;
        stopSpeech();
        items.clear();
        current = null;
    }

    public void release() {
        stop();
        if (tts != null) {
            tts.shutdown();
            tts = null;
            ready = false;
        }
    }

    void stopSpeech() {
        handler.removeCallbacks(next);
        utteranceId = null;
        if (tts != null) {
            tts.stop();
        }
    }

    void ensureEngine() {
        if (tts != null) {
            return;
        }
        tts = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            public void onInit(int status) {
                ready = status == TextToSpeech.SUCCESS;
                if (ready) {
                    tts.setLanguage(Locale.CHINA);
                }
                if (waitingForEngine) {
                    waitingForEngine = false;
                    if (ready) {
                        handler.post(new Runnable() {
                            public void run() {
                                if (state == 2 && current != null) {
                                    speakCurrent();
                                }
                            }
                        });
                    } else {
                        callback.onTtsError("TextToSpeech init failed: " + status);
                    }
                }
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(final String id) {
                handler.post(new Runnable() {
                    public void run() {
                        if (id.equals(utteranceId) && current != null) {
                            callback.queueTtsPlaying(current);
                        }
                    }
                });
            }

            @Override
            public void onRangeStart(final String id, final int start, int end, int frame) {
                handler.post(new Runnable() {
                    public void run() {
                        if (id.equals(utteranceId) && current != null) {
                            current.seek = speakBase + start;
                        }
                    }
                });
            }

            @Override
            public void onDone(final String id) {
                handler.post(new Runnable() {
                    public void run() {
                        if (id.equals(utteranceId) && current != null && state == 2) {
                            TtsItem done = current;
                            current = null;
                            utteranceId = null;
                            callback.queueTtsFinished(done);
                            handler.post(next);
                        }
                    }
                });
            }

            @Override
            public void onError(final String id) {
                handler.post(new Runnable() {
                    public void run() {
                        if (id.equals(utteranceId)) {
                            callback.onTtsError("TextToSpeech error");
                        }
                    }
                });
            }
        });
    }

    void playNext() {
        if (state != 2) {
            return;
        }
        if (items.isEmpty()) {
            List<TtsItem> out = new ArrayList<TtsItem>();
            callback.fillTtsData(out);
            items.addAll(out);
            if (items.isEmpty()) {
                handler.postDelayed(next, POLL_MS);
                return;
            }
        }
        current = items.poll();
        if (current.type != 0 || current.content == null || current.seek >= current.content.length()) {
            // Separators are not spoken, but reported so pages turn and chapters open.
            TtsItem done = current;
            current = null;
            callback.queueTtsPlaying(done);
            callback.queueTtsFinished(done);
            handler.post(next);
            return;
        }
        speakCurrent();
    }

    void speakCurrent() {
        speakBase = Math.max(0, Math.min(current.seek, current.content.length()));
        utteranceId = "tts" + (++sequence);
        Bundle params = new Bundle();
        int ret = tts.speak(current.content.substring(speakBase), TextToSpeech.QUEUE_FLUSH, params, utteranceId);
        if (ret != TextToSpeech.SUCCESS) {
            if (!ready) {
                waitingForEngine = true;
            } else {
                callback.onTtsError("TextToSpeech speak failed: " + ret);
            }
        }
    }
}
