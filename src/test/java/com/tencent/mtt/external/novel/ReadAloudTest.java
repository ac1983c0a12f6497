/*
 * Checks read-aloud from the reader menu against the speech shadow's record of spoken text.
 * `spoken()` reads that record from the last speech engine created. `speakUntil()` steps the main
 * looper one task at a time, so a test can act after an exact number of utterances. The tests
 * cover several cases: reading a whole book, pausing and resuming by taps or by a voice change,
 * stopping by the menu or the back key, and pausing on loss of audio focus. The last test covers
 * stopping at a chapter that has not been bought.
 */
package com.tencent.mtt.external.novel;

import android.app.Dialog;
import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;

import com.tencent.mtt.base.ui.dialog.QBAlertDialog;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Read aloud from the reader's menu. Robolectric's speech engine finishes each utterance at once, so a
 * book is read in one looper idle; the tests step the looper task by task where they act in between.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloudTest {
    /**
     * Returns an empty list until an engine exists, so size checks work before reading starts.
     */
    static List<String> spoken() {
        // Only the most recent engine is inspected, so all counts assume reading keeps using one
        // engine.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? Collections.<String>emptyList() : shadowOf(tts).getSpokenTextList();
    }

    /**
     * Opens the book from the shelf and taps the centre, which brings up the reader menu where the
     * read-aloud entry is.
     */
    static Screen reader(String book) throws Exception {
        return Screen.open("qb://ext/novel/shelf").run("click:" + book + ";wait:2000;tap:160,240");
    }

    /** Runs looper tasks one at a time until n utterances were spoken. */
    static void speakUntil(int n) {
        // The 5000-task cap keeps a stalled reader from looping forever; the assert below then
        // fails instead.
        for (int i = 0; i < 5000 && spoken().size() < n; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(n, spoken().size());
    }

    /**
     * Throws if no view with that text is on screen.
     */
    static void click(Screen s, String text) {
        Screen.find(s.activity.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void readsEveryPageAndChapterInOrderAndStopsAtTheBookEnd() throws Exception {
        Screen s = reader("\u5c71\u6d77\u884c\u8bb0");
        // The engine finishes utterances at once, so this single wait reads the whole book.
        s.run("click:\u8bed\u97f3\u6717\u8bfb;wait:2000");
        List<String> expected = new ArrayList<String>();
        // Five chapters of forty paragraphs plus one closing utterance gives 5 × 40 + 1 = 201
        // expected entries, in order.
        for (int c = 1; c <= 5; c++) {
            for (int p = 1; p <= 40; p++) {
                expected.add("\u3000\u3000\u5c71\u6d77\u7b2c" + c + "\u7ae0\u7b2c" + p + "\u6bb5\u3002");
            }
        }
        expected.add("\u5168\u4e66\u5df2\u8bfb\u5b8c");
        assertEquals(expected, spoken());
        assertTrue("the reader followed to the last chapter", s.text().contains("\u7b2c5\u7ae0 \u5c71\u6d77\u4e4b5"));
        // Waiting further and recounting shows that nothing is spoken after the book's end.
        s.run("wait:2000");
        assertEquals(expected.size(), spoken().size());
    }

    @Test
    public void pausesResumesChangesVoiceAndStops() throws Exception {
        Screen s = reader("\u5c71\u6d77\u884c\u8bb0");
        click(s, "\u8bed\u97f3\u6717\u8bfb");
        speakUntil(3);
        s.run("tap:160,240;wait:2000");
        assertEquals("a tap pauses", 3, spoken().size());
        assertTrue(s.text().contains("\u9009\u62e9\u58f0\u97f3") && s.text().contains("\u7537\u58f0"));

        click(s, "\u7537\u58f0");
        speakUntil(5);
        // Index 2 is the paragraph interrupted by the pause; the voice change speaks it again at
        // index 3.
        assertEquals("the other voice goes on with the paragraph it stopped in", spoken().get(2), spoken().get(3));
        assertEquals(1, NovelInterfaceImpl.getInstance().sContext.settings.getTtsVoice());
        click(s, "\u9000\u51fa\u6717\u8bfb");
        s.run("wait:2000");
        assertEquals("stopped", 5, spoken().size());
        assertFalse(s.text().contains("\u9009\u62e9\u58f0\u97f3"));

        s.run("tap:160,240");
        click(s, "\u8bed\u97f3\u6717\u8bfb");
        // Reading restarts after the stop: utterances 6 and 7 follow the five spoken so far.
        speakUntil(7);
        s.run("tap:160,240;wait:300");
        assertEquals(7, spoken().size());
        View root = s.activity.getWindow().getDecorView();
        // A down event (action 0) and an up event 50 ms later (action 1) at the same point form a
        // second tap. That tap must resume, repeating utterance 6 as utterance 7.
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, 0, 160, 240, 0));
        root.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, 1, 160, 240, 0));
        speakUntil(9);
        assertEquals("a second tap resumes", spoken().get(6), spoken().get(7));
        s.run("back;wait:2000");
        assertEquals("back stops reading", 9, spoken().size());
        assertTrue("and leaves the reader open", s.text().contains("\u7b2c1\u7ae0"));
    }

    @Test
    public void losingAudioFocusPausesWithADialogThatResumes() throws Exception {
        Screen s = reader("\u5c71\u6d77\u884c\u8bb0");
        click(s, "\u8bed\u97f3\u6717\u8bfb");
        speakUntil(2);
        AudioManager audio = (AudioManager) s.activity.getSystemService(Context.AUDIO_SERVICE);
        // Calls the focus listener that the reader registered in its last request, as the system
        // would on a permanent loss.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Screen.idle(1000);
        assertEquals("paused", 2, spoken().size());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The dialog's positive button resumes reading; utterance 1, cut off by the loss, is
        // spoken again at index 2.
        dialog.findViewById(QBAlertDialog.BTN_ID_POSITIVE).performClick();
        speakUntil(4);
        assertEquals("resumed where it paused", spoken().get(1), spoken().get(2));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void stopsAfterThePriceOfAChapterNotBought() throws Exception {
        Screen s = reader("\u4e91\u57ce\u65e7\u4e8b");
        s.run("click:\u8bed\u97f3\u6717\u8bfb;wait:3000");
        List<String> said = spoken();
        String last = said.get(said.size() - 1);
        // The last utterance must begin with the chapter prefix that the first test builds with c
        // = 3, and must be on screen.
        assertTrue(last, last.startsWith("\u7b2c3\u7ae0") && s.text().contains(last));
        assertFalse("no loading cover", s.text().contains(com.tencent.mtt.base.res.ResourceUtils.getString(com.tencent.mtt.external.R.string.novel_loading)));
        // 81 = 40 + 40 paragraphs of the two free chapters, plus one price utterance.
        assertEquals("both free chapters, then the price", 81, said.size());
    }
}
