/*
 * A Robolectric test of the host's multi-window calls on a window that shows a chapter. It runs
 * with native graphics so drawn bitmaps hold real pixels. It checks the window-to-book maps, the
 * window bundle NovelSnapshotManager keeps, page snapshots, title-bar and toolbar previews,
 * cancelling recovery, and switching back to the novel. The blank helper tells whether a region of
 * a drawn bitmap holds any content.
 */
package com.tencent.mtt.external.novel;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.tencent.mtt.external.novel.engine.NovelSnapshotManager;
import com.tencent.mtt.external.novel.outhost.NovelActivityImpl;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.novel.shelf.NovelContentPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;

import static org.junit.Assert.*;

/** The host's multi-window calls on a window that shows a chapter. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiWindowTest {
    /**
     * Returns true when every pixel in the columns left to right-1 and rows top to bottom-1 equals
     * the top-left pixel. Any drawn content makes it return false. An empty region returns true.
     */
    static boolean blank(Bitmap b, int left, int top, int right, int bottom) {
        int first = b.getPixel(left, top);
        for (int x = left; x < right; x++) {
            for (int y = top; y < bottom; y++) {
                if (b.getPixel(x, y) != first) {
                    return false;
                }
            }
        }
        return true;
    }

    @Test
    public void readerWindowIsMappedPreviewedAndSwitchedBackTo() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:1500");
        NovelInterfaceImpl host = NovelInterfaceImpl.getInstance();
        // Only window 1 is mapped, to book 1001 and its title.
        assertEquals(Collections.singletonMap(1, "1001"), host.getWindowToNovelID());
        assertEquals(Collections.singletonMap(1, "山海行记"), host.getWindowToNovelTitle());
        assertTrue(host.isNovelWindow(1));
        assertFalse(host.isNovelWindow(2));

        // the window bundle follows the page the reader shows
        NovelContentPage page = (NovelContentPage) ((NovelActivityImpl) s.activity).mContainer.getCurrentPage();
        // After reader action 17, the window bundle's word position must be above zero and equal
        // the page's current word position.
        page.reader.doAction(17, null, null);
        Screen.idle(300);
        Bundle window = NovelSnapshotManager.getInstance().windowBundles.get(1);
        assertTrue(window.getInt("book_serial_words_num") > 0);
        assertEquals(page.getCurrentWordPosition(), window.getInt("book_serial_words_num"));

        // a portrait snapshot: the chapter text fills the picture down to its lower part
        Bitmap snap = Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
        host.snapShotNovelWindow(1, snap, false, 240, 400);
        assertFalse(blank(snap, 0, 0, 240, 200));
        // A new ARGB_8888 bitmap starts fully transparent, so a nonzero pixel at (120,300) shows
        // the snapshot was drawn into its lower part.
        assertNotEquals(0, snap.getPixel(120, 300));

        // title-bar and toolbar previews: a null bitmap asks for the size, then the bar is drawn
        Rect title = new Rect();
        // A null bitmap only fills the rect with the bar size. The second call then draws into a
        // bitmap of that size.
        host.getTitleBarSnapshot(null, title, 1);
        assertTrue(title.width() > 0 && title.height() > 0);
        Bitmap bar = Bitmap.createBitmap(title.width(), title.height(), Bitmap.Config.ARGB_8888);
        host.getTitleBarSnapshot(bar, title, 1);
        // The checked band runs from 30% to 50% of the width; on a 240-wide bar that is columns 72
        // to 119.
        assertFalse("the title shows left of its arrow", blank(bar, bar.getWidth() * 3 / 10, 0, bar.getWidth() / 2, bar.getHeight()));
        Rect tools = new Rect();
        host.getToolbarSnapshot(null, tools, 1);
        Bitmap toolbar = Bitmap.createBitmap(tools.width(), tools.height(), Bitmap.Config.ARGB_8888);
        host.getToolbarSnapshot(toolbar, tools, 1);
        assertFalse(blank(toolbar, 0, 0, toolbar.getWidth(), toolbar.getHeight()));

        window.putBoolean("book_unexpected_shutdown", true);
        // cancelRecover must clear the unexpected-shutdown flag in the window bundle.
        host.cancelRecover();
        assertFalse(window.getBoolean("book_unexpected_shutdown"));

        // back on the shelf, the host switches to the novel window: the chapter shows again at the same page
        String shown = s.text();
        s.run("back;wait:500");
        assertTrue(s.text().contains("添加书籍"));
        assertTrue(host.switchToNovel(1));
        Screen.idle(1000);
        assertEquals(shown, s.text());
        s.run("back;wait:500");
        // Starting the content activity at once for window 1 must also bring back the same text.
        host.startNovelContentActivityAtOnce(1);
        Screen.idle(1000);
        assertEquals(shown, s.text());
    }
}
