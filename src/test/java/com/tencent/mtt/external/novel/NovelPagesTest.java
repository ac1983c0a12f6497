/*
 * Robolectric tests that open plug-in pages by type through the container of the shown activity.
 * They check each page's bar text, content, address and back navigation, plus the history page,
 * local import, smart scan and the book maker. The open helper starts a native page and returns
 * whatever is then on top. The waitFor helper polls the screen text for up to ten seconds for
 * pages that load off the main thread. The onShelf helper looks a book up by name in
 * NovelDataManager's book list.
 */
package com.tencent.mtt.external.novel;

import android.os.Bundle;
import android.widget.EditText;

import com.tencent.mtt.base.utils.StorageUtils;
import com.tencent.mtt.external.novel.base.outhost.NovelActivityBase;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.base.ui.NovelPageBase;
import com.tencent.mtt.external.novel.base.ui.NovelPageContainer;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.shelf.ContentPageBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The store and the other plug-in pages open at their route, show their bar and content, and back returns. */
@RunWith(RobolectricTestRunner.class)
public class NovelPagesTest {
    private Screen screen;

    private NovelContainerBase container() {
        return ((NovelActivityBase) screen.activity).mContainer;
    }

    /**
     * Opens the page with the third argument true and no extra object, idles 500 ms, and returns
     * the current page. That is the new page only if the open succeeded.
     */
    private NovelPageBase open(int type, Bundle params) {
        container().openNativePage(type, params, true, null);
        Screen.idle(500);
        return container().getCurrentPage();
    }

    /** Runs the main looper until text shows (the import page lists folders off the main thread). */
    private boolean waitFor(String text) throws Exception {
        // Each round sleeps 20 ms of real time so background threads can progress, then runs the
        // main looper. The loop stops when the text shows or after 10 seconds.
        for (long end = System.currentTimeMillis() + 10000; !shows(text) && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            Screen.idle(100);
        }
        return shows(text);
    }

    private boolean shows(String text) {
        return screen.text().contains(text);
    }

    private boolean onShelf(String bookName) {
        // A book counts as on the shelf when some entry's bookName equals the name exactly.
        for (NovelInfo info : NovelDataManager.getInstance().getBookList()) {
            if (bookName.equals(info.bookName)) {
                return true;
            }
        }
        return false;
    }

    /** The store opens at the url= of its plug-in URL; each web page type opens at the address its bundle gives. */
    @Test
    public void webPagesOpenAtTheirAddressAndBackReturns() throws Exception {
        String detail = "http://novel.example/store/detail?bookId=1001";
        screen = Screen.open("qb://ext/novel/store?url=" + detail);
        assertTrue(shows("\u4e66\u57ce"));
        // getPageUrl must return exactly the address given after url=.
        assertEquals(detail, ((NovelPageContainer) container().getCurrentPage()).getPageUrl());

        // Each row gives the page type, the text its bar must show, and the expected address.
        // Every page gets book id 1001, yet types 31 and 33 are expected at the store root.
        Object[][] pages = {
                {26, "\u4e66\u7c4d\u8be6\u60c5", "http://novel.example/store/detail?bookId=1001"},
                {27, "\u8bc4\u8bba", "http://novel.example/store/detail?bookId=1001"},
                {31, "\u4e66\u57ce", "http://novel.example/store"},
                {32, "\u514d\u8d39\u8bd5\u8bfb", "http://novel.example/store/detail?bookId=1001"},
                {33, "\u6392\u884c\u699c", "http://novel.example/store"},
        };
        for (Object[] p : pages) {
            Bundle b = new Bundle();
            b.putString("book_id", "1001");
            NovelPageBase page = open((Integer) p[0], b);
            assertTrue("type " + p[0], shows((String) p[1]));
            assertEquals("type " + p[0], p[2], ((NovelPageContainer) page).getPageUrl());
            // Back must return to the store page opened first, whose address is still the detail
            // address.
            screen.run("click:\u8fd4\u56de");
            assertEquals("type " + p[0], detail, container().getCurrentPage().getPageUrl());
        }
    }

    /** A book read is listed in the history page (once), and a tap opens the reader at it. */
    @Test
    public void historyListsReadBooksAndReopensThem() throws Exception {
        screen = Screen.open("qb://ext/novel/shelf");
        // The same book is opened and left twice. The history page must still list it once, which
        // the assert below checks by the first and last index of its name being equal.
        screen.run("click:\u5c71\u6d77\u884c\u8bb0;wait:1500;back;wait:500;click:\u5c71\u6d77\u884c\u8bb0;wait:1500;back;wait:500");
        open(28, null);
        assertTrue(shows("\u9605\u8bfb\u5386\u53f2") && shows("\u5c71\u6d77\u884c\u8bb0"));
        assertEquals(screen.text(), screen.text().indexOf("\u5c71\u6d77\u884c\u8bb0"), screen.text().lastIndexOf("\u5c71\u6d77\u884c\u8bb0"));
        screen.run("click:\u5c71\u6d77\u884c\u8bb0;wait:1500");
        assertTrue(container().getCurrentPage() instanceof ContentPageBase);
    }

    /** Import browses the storage by folder, back goes up; smart scan (30) finds the book files not on the shelf. */
    @Test
    public void importAndSmartScanPutLocalFilesOnTheShelf() throws Exception {
        screen = Screen.open("qb://ext/novel/shelf");
        // Two TXT files go into Books and its subfolder more, plus a .doc file the import page
        // must not list.
        File dir = new File(StorageUtils.getSdcardDir(), "Books");
        new File(dir, "more").mkdirs();
        for (String name : new String[] {"\u5bfc\u5165\u4e66.txt", "more/\u626b\u63cf\u4e66.txt"}) {
            try (FileOutputStream out = new FileOutputStream(new File(dir, name))) {
                out.write("\u7b2c\u4e00\u7ae0 \u5f00\u59cb\n\u6b63\u6587\u3002\n".getBytes("UTF-8"));
            }
        }
        new File(dir, "notes.doc").createNewFile();
        open(35, new Bundle());
        assertTrue(shows("\u5bfc\u5165\u672c\u5730\u4e66"));
        assertTrue(waitFor("Books/"));
        screen.run("click:Books/");
        assertTrue(screen.text(), waitFor("\u5bfc\u5165\u4e66.txt"));
        assertTrue(shows("more/") && !shows("notes.doc"));
        // Clicking a file puts it on the shelf under its name without .txt.
        screen.run("click:\u5bfc\u5165\u4e66.txt");
        assertTrue(onShelf("\u5bfc\u5165\u4e66"));
        // The first back goes up from Books to the folder above; the second leaves the import page
        // for the shelf.
        screen.run("back");
        assertTrue(waitFor("Books/"));
        screen.run("back");
        assertTrue(shows("\u4e66\u67b6"));

        open(30, new Bundle());
        assertTrue(shows("\u667a\u80fd\u626b\u63cf"));
        assertTrue(waitFor("\u626b\u63cf\u4e66.txt"));
        // The scan lists only files not yet on the shelf, so the imported book is left out.
        // Clicking the scanned file adds it and removes it from the list.
        assertFalse(shows("\u5bfc\u5165\u4e66.txt"));
        screen.run("click:\u626b\u63cf\u4e66.txt");
        assertTrue(onShelf("\u626b\u63cf\u4e66") && !shows("\u626b\u63cf\u4e66.txt"));
        screen.run("back");
        assertTrue(shows("\u4e66\u67b6"));
    }

    /** The book maker saves title and text as a TXT and puts it on the shelf; an empty text saves nothing. */
    @Test
    public void bookMakerSavesATxtBookToTheShelf() throws Exception {
        screen = Screen.open("qb://ext/novel/shelf");
        NovelPageBase maker = open(34, new Bundle());
        java.util.ArrayList<EditText> edits = new java.util.ArrayList<EditText>();
        collectEdits(maker, edits);
        edits.get(0).setText("\u6211\u7684\u4e66");
        // With only a title filled in, saving keeps the maker page on top and adds nothing to the
        // shelf.
        screen.run("click:\u4fdd\u5b58");
        assertTrue(container().getCurrentPage() == maker);
        assertFalse(onShelf("\u6211\u7684\u4e66"));
        // The second edit field takes the text; with it filled, saving stores the book and returns
        // to the shelf.
        edits.get(1).setText("\u7b2c\u4e00\u7ae0\n\u6b63\u6587");
        screen.run("click:\u4fdd\u5b58;wait:500");
        assertTrue(onShelf("\u6211\u7684\u4e66"));
        assertTrue(shows("\u4e66\u67b6"));
        screen.run("click:\u6211\u7684\u4e66");
        assertTrue(screen.text(), waitFor("\u6b63\u6587"));
    }

    /**
     * Walks the view tree depth-first, so EditTexts are collected in view order. The test treats
     * the first as the title and the second as the text.
     */
    private static void collectEdits(android.view.View v, java.util.List<EditText> out) {
        if (v instanceof EditText) {
            out.add((EditText) v);
        } else if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                collectEdits(((android.view.ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
