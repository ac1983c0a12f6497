/*
 * Drives an offline download of book 1001 through the reader menu and then checks what the
 * download leaves behind. `download()` is the shared setup: it opens the book, starts the download
 * and confirms it in a dialog. It then checks the offline record and the five chapter files. One
 * test follows the result onto the shelf and into a fresh process. The other deletes cached files
 * and repairs them through the dialog shown on reopening.
 */
package com.tencent.mtt.external.novel;

import android.app.Dialog;
import android.view.View;

import com.tencent.mtt.external.novel.base.model.NovelOfflineInfo;
import com.tencent.mtt.external.novel.engine.NovelOfflineManager;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Offline download of 山海行记 (1001, 5 free chapters) from the reader menu, its mark on the shelf, and cache repair. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
    /**
     * Resolves a name inside book 1001's directory from the plug-in's file manager; both tests
     * check or delete chapter files and the "header" file here.
     */
    static File chapterFile(String name) {
        return new File(NovelInterfaceImpl.getInstance().sContext.fileManager.getBookDir("1001"), name);
    }

    /**
     * Clicks only a view whose text equals `button` exactly, in the topmost showing dialog. The
     * 2000 ms idle lets the work started by the click finish before the caller asserts.
     */
    static void confirm(String button) {
        Dialog d = PayTest.topDialog();
        assertNotNull(button, d);
        View v = PayTest.exact(d.getWindow().getDecorView(), button);
        assertNotNull(button, v);
        v.performClick();
        Screen.idle(2000);
    }

    static Screen download() throws Exception {
        // The tap at 160,240 opens the reader menu; the download entry then shows a confirmation
        // dialog, which `confirm` answers.
        Screen s = Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:2000;tap:160,240;wait:500;click:下载;wait:1000");
        confirm("下载");
        NovelOfflineInfo info = NovelOfflineManager.getInstance().getOfflineInfo("1001");
        // The repair test expects this same state after a repair, so both flows end in the same
        // record.
        assertEquals(3, info.state);
        assertEquals(5, info.curSerialId);
        for (int c = 1; c <= 5; c++) {
            assertTrue(chapterFile(c + ".txt").isFile());
        }
        return s;
    }

    @Test
    public void downloadedBookIsMarkedOnShelf() throws Exception {
        // The returned screen is still in the reader, so this tap reopens the menu and shows the
        // download tip.
        Screen s = download().run("tap:160,240");
        assertTrue("the menu's download tip follows the download", s.text().contains("已全部缓存\n1/5"));
        s.run("back;back;wait:1000;click:封面;wait:1000");
        assertTrue(s.text().contains("山海行记\n已离线"));
        assertFalse(s.text().contains("云城旧事\n已离线"));
        // a new process reads the download record back from its database
        Screen.open("qb://ext/novel/shelf");
        assertEquals(3, NovelOfflineManager.getInstance().getOfflineInfo("1001").state);
    }

    @Test
    public void missingChapterFoundOnOpenAndRepaired() throws Exception {
        download();
        // Both deletions are asserted, so the test fails early if the download never wrote these
        // files.
        assertTrue(chapterFile("3.txt").delete());
        assertTrue(chapterFile("header").delete());
        // A freshly opened screen reopens the book, which is where the missing files are detected.
        Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:2000");
        assertNotNull(Screen.find(PayTest.topDialog().getWindow().getDecorView(), "部分章节缓存缺失"));
        confirm("修复");
        assertTrue(chapterFile("3.txt").isFile());
        assertEquals(3, NovelOfflineManager.getInstance().getOfflineInfo("1001").state);
    }
}
