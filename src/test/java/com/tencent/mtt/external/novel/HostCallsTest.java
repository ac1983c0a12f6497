/*
 * Robolectric tests of the calls a host activity makes on the novel plug-in. The in-host
 * HostDelegate reports whether a novel page is active, switches reading mode and stores the book
 * being read when the host stops. NovelInterfaceImpl answers read marks, clears temporary files
 * and opens the pay chapter selector window. Both tests open the shelf through Screen and read
 * state back through the singletons the plug-in shares with the host.
 */
package com.tencent.mtt.external.novel;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.tencent.mtt.MainActivity;
import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.HostDelegate;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.*;

/** The host's calls on the in-host delegate and on the plug-in interface. */
@RunWith(RobolectricTestRunner.class)
public class HostCallsTest {
    @Test
    public void inHostReaderTakesNightModeAndSavesHistoryOnStop() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf");
        // The Screen's activity is replaced by a host MainActivity, so the view lookup below
        // searches the host's decor view.
        s.activity = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("qb://ext/novel/shelf"))).setup().get();
        HostDelegate delegate = NovelInterfaceImpl.getInstance().getHostDelegate();
        assertFalse(delegate.isNovelPageActive());
        s.run("wait:500;click:山海行记;wait:1500");
        assertTrue(delegate.isNovelPageActive());
        TextView body = (TextView) Screen.find(s.activity.getWindow().getDecorView(), "山海第1章第1段");
        // The day colour is saved so the test can check that turning reading mode off restores
        // that exact colour, not just a different one.
        int day = body.getCurrentTextColor();
        delegate.setReadingMode(true);
        assertNotEquals(day, body.getCurrentTextColor());
        delegate.setReadingMode(false);
        assertEquals(day, body.getCurrentTextColor());

        // the shelf row of the book being read is stored when the host activity stops
        s.run("tap:300,400;tap:300,400");
        // onStop is called directly instead of stopping the activity. The loop then keeps the
        // readWords of the last stored row for book 1001, or -1 if there is none.
        delegate.onStop(false, null);
        int stored = -1;
        for (NovelInfo info : NovelInterfaceImpl.getInstance().sContext.dbHelper.loadNovels()) {
            stored = "1001".equals(info.bookId) ? info.readWords : stored;
        }
        assertTrue(stored > 0);
        // The stored count must equal the readWords held in memory by NovelDataManager for the
        // same book.
        assertEquals(NovelDataManager.getInstance().getNovelInfo("1001", 0, 0).readWords, stored);
        s.run("back;wait:500");
        assertFalse(delegate.isNovelPageActive());
    }

    @Test
    public void readMarksTmpFilesAndChapterSelector() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf");
        NovelInterfaceImpl host = NovelInterfaceImpl.getInstance();
        // Before the book is opened, book 1001 has no read mark.
        assertFalse(host.getBookReaded("", 1001));
        s.run("click:山海行记;wait:1500");
        assertTrue(host.getBookReaded("", 1001));
        assertFalse(host.getBookReaded("", 1002));

        // the read chapters are cached per book in the temp folder; clearTmpFiles drops them and loose files
        File tmp = host.sContext.fileManager.getTmpDir();
        File stray = new File(tmp, "stray.tmp");
        assertTrue(stray.createNewFile());
        // The chapter file exists because opening the book cached chapter 1 in a folder named by
        // the book id.
        assertTrue(new File(tmp, "1001/1.txt").isFile());
        host.clearTmpFiles();
        assertFalse(stray.exists());
        assertFalse(new File(tmp, "1001").exists());

        // window 129: the selector the host builds through createNovelPayChapterSelector lists the chapters with prices
        s.run("back;wait:500");
        Bundle args = new Bundle();
        args.putString("book_id", "1002");
        args.putInt("book_serial_num", 6);
        // Window 129 is started with book 1002 and chapter number 6. Its selector is then found as
        // the top dialog.
        FunctionWindowManager.getInstance().startFunctionWindow(129, args);
        Screen.idle(1500);
        android.view.View selector = PayTest.topDialog().getWindow().getDecorView();
        assertNotNull(Screen.find(selector, "第6章 云城之6"));
        assertNotNull(Screen.find(selector, "20书币"));
    }
}
