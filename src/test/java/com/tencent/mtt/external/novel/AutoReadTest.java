package com.tencent.mtt.external.novel;

import android.view.View;

import com.tencent.mtt.browser.setting.manager.SettingManager;
import com.tencent.mtt.external.novel.base.ui.AutoPointerListener;
import com.tencent.mtt.external.novel.engine.NovelAutoReadController;
import com.tencent.mtt.external.reader.IReader;
import com.tencent.mtt.external.reader.IReaderCallbackListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Job 12, auto-read: the reader turns pages by itself at a speed the menu changes; the menu holds it. */
@RunWith(RobolectricTestRunner.class)
public class AutoReadTest {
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
        assertEquals("1/3", footer(s));
        s.run("wait:1000");
        assertEquals("a page every 10 s (the stored speed)", "2/3", footer(s));

        s.run("tap:160,240;wait:12000");
        assertEquals("the menu holds auto-read", "2/3", footer(s));
        s.run("click:\u52a0\u901f;click:\u52a0\u901f");
        assertTrue(s.text(), s.text().contains("\u505c\u6b62 8\u79d2"));
        assertEquals(8, SettingManager.getInstance().getPointerAutoSpeed());
        s.run("tap:160,240;wait:7000");
        assertEquals("2/3", footer(s));
        s.run("wait:1500");
        assertEquals("the new speed applies once the menu closes", "3/3", footer(s));

        s.run("tap:160,240;back;wait:100");
        assertFalse("back closes the menu first", s.text().contains("\u52a0\u901f"));
        s.run("back;wait:12000");
        assertEquals("then stops auto-read", "3/3", footer(s));
        s.run("tap:160,240;click:\u81ea\u52a8\u9605\u8bfb;tap:160,240;click:\u8bed\u97f3\u6717\u8bfb;wait:2000;tap:160,240");
        assertTrue("read aloud ends auto-read", s.text().contains("\u81ea\u52a8\u9605\u8bfb") && !s.text().contains("\u52a0\u901f"));
    }

    /** Timed pages (pages whose reader does not flip by itself): a turn per period, the pointer, pause and speed. */
    @Test
    public void timedPagesPauseAndTakeANewSpeed() throws Exception {
        Screen.open("qb://ext/novel/shelf");
        final List<Integer> actions = new ArrayList<Integer>();
        final List<Integer> pointer = new ArrayList<Integer>();
        IReader reader = new IReader() {
            public int doAction(int action, Object arg, Object result) {
                actions.add(action);
                return 0;
            }

            public void setListener(IReaderCallbackListener listener) {
            }

            public void setNightMode(boolean night) {
            }

            public void openBook(String path, String ext) {
            }

            public View getView() {
                return null;
            }
        };
        SettingManager.getInstance().setAutoReadType(0);
        SettingManager.getInstance().setPageAutoSpeed(10);
        NovelAutoReadController auto = new NovelAutoReadController(reader, new AutoPointerListener() {
            public void onPointerAction(int action, float factor, int count) {
                pointer.add(action);
            }
        });
        auto.handleAutoReadAction(13, false);
        idle(9900);
        assertFalse(actions.contains(17));
        assertEquals(Integer.valueOf(3), pointer.get(0));
        assertTrue("the pointer moves", pointer.contains(1));
        idle(200);
        assertEquals("next page after one period", 1, count(actions, 17));

        auto.handleAutoReadAction(17, false); // the page changed: a new period
        idle(5000);
        auto.handleAutoReadAction(15, false);
        idle(100);
        assertTrue(auto.isAutoReading());
        for (int i = 0; i < 10; i++) {
            assertTrue(auto.adjustAutoSpeed(false)); // 20 s a page
        }
        idle(30000);
        assertEquals("paused", 1, count(actions, 17));
        auto.handleAutoReadAction(16, false);
        idle(20100);
        assertEquals("resumed within the new period", 2, count(actions, 17));

        auto.handleAutoReadAction(14, false);
        assertFalse(auto.isAutoReading());
        idle(30000);
        assertEquals(2, count(actions, 17));
        assertEquals(20, SettingManager.getInstance().getPageAutoSpeed());
        while (auto.adjustAutoSpeed(false)) {
        }
        assertEquals("the speed stops at 30 s", 30, auto.getAutoSpeed());
        assertFalse(auto.canAdjustAutoSpeed(true));
    }

    static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    static int count(List<Integer> list, int value) {
        int n = 0;
        for (int v : list) {
            n += v == value ? 1 : 0;
        }
        return n;
    }
}
