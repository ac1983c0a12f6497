/*
 * Drives the reader through scripted steps under Robolectric and checks page turning through the
 * screen text and the settings. The first test reads the counter through footer and the pointer
 * speed setting; the second reads the PDF reader's "n / 3" text, the page speed setting and the
 * private pointerView field. Each run string is a semicolon list of click, wait, tap and back
 * steps, with waits placed just under and just over one period.
 */
package com.tencent.mtt.external.novel;

import android.view.View;

import com.tencent.mtt.browser.setting.manager.SettingManager;
import com.tencent.mtt.external.novel.shelf.ContentPageBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Auto-read: the reader turns pages by itself at a speed the menu changes; the menu holds it. */
@RunWith(RobolectricTestRunner.class)
public class AutoReadTest {
    /**
     * Finds the first line ending in /5 that contains four spaces and returns its text before the
     * first space; for example, "2/3    4/5" gives "2/3". With no such line it returns an empty
     * string.
     */
    static String footer(Screen s) {
        for (String line : s.text().split("\n")) {
            if (line.endsWith("/5") && line.contains("    ")) {
                return line.substring(0, line.indexOf(' '));
            }
        }
        return "";
    }

    @Test
    public void turnsPagesAtTheMenuSpeedAndStops() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf").run("click:\u5c71\u6d77\u884c\u8bb0;wait:2000;tap:160,240");
        s.run("click:\u81ea\u52a8\u9605\u8bfb;wait:9500");
        // 9.5 s after starting, the 10 s period has not passed yet; one more second crosses it.
        assertEquals("1/3", footer(s));
        s.run("wait:1000");
        assertEquals("a page every 10 s (the stored speed)", "2/3", footer(s));

        // 12 s with the menu open exceeds a period, yet the counter stays put.
        s.run("tap:160,240;wait:12000");
        assertEquals("the menu holds auto-read", "2/3", footer(s));
        s.run("click:\u52a0\u901f;click:\u52a0\u901f");
        assertTrue(s.text(), s.text().contains("\u505c\u6b62 8\u79d2"));
        assertEquals(8, SettingManager.getInstance().getPointerAutoSpeed());
        // At the new 8 s period, 7 s stays on 2/3 and 8.5 s reaches 3/3.
        s.run("tap:160,240;wait:7000");
        assertEquals("2/3", footer(s));
        s.run("wait:1500");
        assertEquals("the new speed applies once the menu closes", "3/3", footer(s));

        s.run("tap:160,240;back;wait:100");
        assertFalse("back closes the menu first", s.text().contains("\u52a0\u901f"));
        // 12 s after the second back passes a period with no turn, showing that auto-read has
        // stopped.
        s.run("back;wait:12000");
        assertEquals("then stops auto-read", "3/3", footer(s));
        s.run("tap:160,240;click:\u81ea\u52a8\u9605\u8bfb;tap:160,240;click:\u8bed\u97f3\u6717\u8bfb;wait:2000;tap:160,240");
        assertTrue("read aloud ends auto-read", s.text().contains("\u81ea\u52a8\u9605\u8bfb") && !s.text().contains("\u52a0\u901f"));
    }

    /** Timed pages on a PDF (its reader does not flip by itself): a turn per period with the pointer, pause, speed, stop. */
    @Test
    public void pdfTurnsTimedPagesWithThePointer() throws Exception {
        Screen s = Screen.open(ReaderTest.PDF).run("wait:1000;tap:160,240;click:自动阅读;wait:9000");
        assertTrue(s.text(), s.text().contains("1 / 3"));
        Field f = ContentPageBase.class.getDeclaredField("pointerView");
        f.setAccessible(true);
        // Reads the private pointerView field by reflection from the page found under the window's
        // decor view.
        View pointer = (View) f.get(ReaderTest.page(s.activity.getWindow().getDecorView()));
        assertTrue("the pointer moves down the page", pointer.getVisibility() == View.VISIBLE && pointer.getTranslationY() > 0);
        s.run("wait:1000");
        assertTrue("next page after one period", s.text().contains("2 / 3"));

        s.run("tap:160,240;wait:12000");
        assertTrue("the menu pauses it", s.text().contains("2 / 3"));
        s.run("click:减速;click:减速");
        assertEquals(12, SettingManager.getInstance().getPageAutoSpeed());
        // At the 12 s period, 10.5 s shows no turn and 12.5 s shows the next page.
        s.run("tap:160,240;wait:10500");
        assertTrue(s.text(), s.text().contains("2 / 3"));
        s.run("wait:2000");
        assertTrue("resumed within the new period", s.text().contains("3 / 3"));

        s.run("tap:160,240");
        // Twenty slower clicks go well past the cap, which the label then shows.
        for (int i = 0; i < 20; i++) {
            s.run("click:减速");
        }
        assertTrue("the speed stops at 30 s", s.text().contains("停止 30秒"));
        s.run("click:停止 30秒");
        assertEquals(View.GONE, pointer.getVisibility());
        s.run("tap:160,240");
        assertTrue(s.text(), s.text().contains("自动阅读"));
    }
}
