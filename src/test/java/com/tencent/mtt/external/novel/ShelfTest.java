/*
 * Each test opens the plug-in through Screen, moves on by URL, steps or host calls, and checks the
 * type of the container's current page and the text on screen. The helpers find the first view of
 * a class in the tree and open a URL as a fresh activity, returning its current page. Server state
 * is changed through NovelServer or by writing book files into the folder named by
 * novel.server.dir; one test points that property at a temporary folder and restores it at the
 * end.
 */
package com.tencent.mtt.external.novel;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.base.ui.NovelPageBase;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.novel.shelf.NovelChapterListPage;
import com.tencent.mtt.external.novel.shelf.NovelContentComicPage;
import com.tencent.mtt.external.novel.shelf.NovelContentPage;
import com.tencent.mtt.external.novel.shelf.NovelListSharePage;
import com.tencent.mtt.external.novel.shelf.NovelPersonCenterPage;
import com.tencent.mtt.external.novel.shelf.NovelShelfListItem;
import com.tencent.mtt.external.novel.shelf.NovelShelfPage;
import com.tencent.mtt.external.novel.shelf.NovelStorePage;
import com.tencent.mtt.novelserver.NovelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The plug-in's URLs, the shelf, its server sync, local files, comics and the chapter list. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShelfTest {

    /**
     * Null when the window holds no container, so a caller that then calls getCurrentPage throws.
     */
    static NovelContainerBase container(Screen s) {
        return find(s.activity.getWindow().getDecorView(), NovelContainerBase.class);
    }

    static <T> T find(View v, Class<T> type) {
        // The view itself is tested before its children, so an outer match wins. Unlike
        // Screen.find, visibility is not checked, so hidden views are found too.
        if (type.isInstance(v)) {
            return type.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = find(((ViewGroup) v).getChildAt(i), type);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    static NovelPageBase open(Screen s, String url) throws Exception {
        // The open step already idles 300 ms; the extra second lets the new activity load its page
        // and data.
        s.act("open:" + url);
        Screen.idle(1000);
        // For the pay flow URL this is null: the container exists but holds no page.
        return container(s).getCurrentPage();
    }

    @Test
    public void eachUrlFormOpensItsPage() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf");
        assertTrue(container(s).getCurrentPage() instanceof NovelShelfPage);
        assertTrue(s.text().contains("云城旧事"));

        // book_serial_id=3 opens chapter 3 of book 1001.
        NovelPageBase page = open(s, "qb://ext/novel/content?book_id=1001&book_serial_id=3");
        assertTrue(page instanceof NovelContentPage);
        assertTrue(s.text().contains("第3章 山海之3"));
        assertTrue(open(s, "qb://ext/novel/store") instanceof NovelStorePage);
        assertTrue(open(s, "qb://ext/novel/chapterlist?book_id=1001") instanceof NovelChapterListPage);
        assertTrue(s.text().contains("第5章 山海之5"));
        assertTrue(open(s, "qb://ext/novel/personalcenter") instanceof NovelPersonCenterPage);

        page = open(s, "qb://ext/novel/txwx/shelf");
        assertTrue(page instanceof NovelShelfPage);
        assertFalse("the partner shelf holds none of the main shelf's books", s.text().contains("山海行记"));

        // openBook: the shelf opens that book above itself; a store URL tied to a book's content does the same
        page = open(s, "qb://ext/novel/shelf?openBook=1002");
        assertTrue(page instanceof NovelContentPage);
        // A page with id 22 stays in the container, and the container's URL remains the shelf URL.
        assertTrue(container(s).findPage(22) != null);
        assertEquals("qb://ext/novel/shelf", container(s).getUrl());
        // The inner URL is encoded so that its own '?' and '=' stay inside the url parameter.
        open(s, "qb://ext/novel/store?url=" + URLEncoder.encode("qb://ext/novel/content?book_id=1001", "UTF-8"));
        assertTrue("1001 at its read position", s.text().contains("第3章 山海之3"));

        // the pay flow opens no page; buying asks a signed-out user to sign in first
        assertEquals(null, open(s, "qb://ext/novel/payflow?book_id=1002&book_import_src_cp_id=0"));
        assertNotNull(Screen.find(PayTest.topDialog().getWindow().getDecorView(), "登录")); // the sign-in window

        // page 30 is the book community web page its callers give a post address
        Bundle quan = new Bundle();
        quan.putString("book_quan_post_info_url", "http://novel.example/quan");
        quan.putString("book_quan_post_bar_title", "书友圈");
        open(s, "qb://ext/novel/shelf");
        // The Bundle carries the post address and the bar title, and the title must then appear on
        // screen.
        container(s).openNativePage(30, quan, false, null);
        Screen.idle(300);
        assertTrue(container(s).getCurrentPage() instanceof NovelPersonCenterPage);
        assertTrue(s.text().contains("书友圈"));
    }

    @Test
    public void shelfShowsListGridEditAndShare() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf");
        NovelShelfListItem row = find(s.activity.getWindow().getDecorView(), NovelShelfListItem.class);
        // The row must be at least as tall as the shelf_cover_height dimension.
        assertTrue("row not squashed", row.getHeight() >= com.tencent.mtt.base.res.ResourceUtils.getDimensionPixelSize(com.tencent.mtt.external.res.Dimens.shelf_cover_height));
        assertTrue(s.text().contains("更新至：第5章 山海之5"));

        s.run("click:封面");
        // After switching to covers, the grid must hold at least three children.
        assertNotNull(find(s.activity.getWindow().getDecorView(), android.widget.GridView.class).getChildAt(2));
        s.run("click:列表;click:编辑;click:云城旧事");
        // Selecting a book in edit mode shows the bar as a dialog.
        Dialog bar = ShadowDialog.getLatestDialog();
        assertTrue(bar.isShowing());
        s.run("click:取消");   // cancel ends the edit, the books stay
        assertFalse(bar.isShowing());
        assertEquals(2, NovelDataManager.getInstance().getBookList().size());
        assertTrue(s.text().contains("编辑"));

        s.run("click:编辑;click:云城旧事");
        // The view with id 102 in the bar opens the share page for the selected book.
        ShadowDialog.getLatestDialog().findViewById(102).performClick();
        Screen.idle(300);
        NovelPageBase page = container(s).getCurrentPage();
        assertTrue(page instanceof NovelListSharePage);
        android.webkit.WebView web = find(page, android.webkit.WebView.class);
        // The trailing '&' makes the check match id 1002 exactly, not an id that starts with it.
        assertTrue(org.robolectric.Shadows.shadowOf(web).getLastLoadedUrl().contains("bids=1002&"));

        s.run("back;click:添加书籍");
        assertTrue("the add item opens the store", container(s).getCurrentPage() instanceof NovelStorePage);
        // Back leaves the store, and opening 山海行记 starts at chapter 1.
        s.run("back;click:山海行记;wait:500");
        assertTrue(container(s).getCurrentPage() instanceof NovelContentPage);
        assertTrue(s.text().contains("第1章 山海之1"));
    }

    @Test
    public void shelfSyncsWithServer() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf");
        NovelServer server = NovelServer.getInstance(RuntimeEnvironment.getApplication());
        // The book is removed on the server side only; the next sync must drop it from the local
        // shelf.
        server.removeFromShelf("1002");
        // Calls NovelInterfaceImpl.requestNovelShelfData(0) through Screen.callHost, then waits
        // for the sync.
        s.run("host:requestNovelShelfData|0;wait:500");
        assertFalse(s.text().contains("云城旧事"));
        assertTrue(s.text().contains("山海行记"));

        // a book put on the shelf here goes up with the next sync and stays
        NovelDataManager.getInstance().addToShelf(new NovelInfo("1002", 0), 0);
        s.run("host:requestNovelShelfData|0;wait:500");
        assertTrue(s.text().contains("更新至：第6章 云城之6"));
        // Both books are on the server's shelf afterwards.
        assertEquals(2, server.getShelf().size());
    }

    @Test
    public void eachShelfSyncsItsOwnBooksAndConfirmRemovesTheCheckedOnes() throws Exception {
        // The property is read with a default so that finally can restore a usable value even if
        // the property was unset.
        String old = System.getProperty("novel.server.dir", new File("target/novel_server").getAbsolutePath());
        File dir = java.nio.file.Files.createTempDirectory("server").toFile();
        // A fresh temporary folder becomes the server folder for this test.
        System.setProperty("novel.server.dir", dir.getPath());
        try {
            StartBooks.write(new File(dir, "1003.txt"), "书名：第三本\n正文");
            // The file with the 书架：18001 line shows on the txwx shelf, and the one without it
            // shows only on the main shelf.
            StartBooks.write(new File(dir, "1004.txt"), "书名：微信书\n书架：18001\n正文");
            Screen s = Screen.open("qb://ext/novel/txwx/shelf");
            assertTrue(s.text().contains("微信书"));
            assertFalse(s.text().contains("第三本"));
            open(s, "qb://ext/novel/shelf");
            // Selects both placed books, deletes them and syncs; 第三本 then comes down from the
            // server.
            s.run("click:编辑;click:山海行记;click:云城旧事;click:删除;host:requestNovelShelfData|0;wait:300");
            assertTrue(s.text().contains("第三本"));
            assertFalse(s.text().contains("山海行记") || s.text().contains("云城旧事"));

            StartBooks.write(new File(dir, "1005.txt"), "书名：新微信书\n书架：18001\n正文");
            // Screen.open clears the singletons, so the shelf is reloaded from storage and the
            // deletion must have been kept.
            s = Screen.open("qb://ext/novel/shelf");   // a new start
            assertFalse(s.text().contains("山海行记"));
            open(s, "qb://ext/novel/txwx/shelf");
            assertTrue(s.text().contains("新微信书"));
            // 1003 is still known to the data manager after the txwx shelf's own sync.
            assertTrue("the txwx sync keeps the main shelf's books", NovelDataManager.getInstance().getNovelInfo("1003", 0, 0) != null);
        } finally {
            // Restored even when an assertion fails, so later tests use the usual server folder.
            System.setProperty("novel.server.dir", old);
        }
    }

    @Test
    public void updateMarkClearsOnceTheNewChapterIsRead() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf");
        // Rewrites book 1001 with six chapters, one more than the shelf showed before, so the next
        // sync sets the update mark.
        StartBooks.write(new File(System.getProperty("novel.server.dir"), "1001.txt"), "书名：山海行记\n" + StartBooks.chapters("山海", 6));
        s.run("host:requestNovelShelfData|0;wait:300");
        NovelInfo book = NovelDataManager.getInstance().getNovelInfo("1001", 0, 0);
        assertEquals(1, book.updateFlag);
        // book is not fetched again, so the data manager must clear the flag on the same NovelInfo
        // object.
        s.run("open:qb://ext/novel/content?book_id=1001&book_serial_id=6;wait:1500;back;host:requestNovelShelfData|0;wait:300");
        assertEquals(0, book.updateFlag);
    }

    @Test
    public void hostChecksAndOpensLocalFile() throws Exception {
        File books = java.nio.file.Files.createTempDirectory("shelftest").toFile();
        File big = new File(books, "大书.txt");
        try (FileOutputStream out = new FileOutputStream(big)) {
            // Writes 101 KB of zero bytes.
            out.write(new byte[101 * 1024]);
        }
        String path = new File("target/books/本地小说.txt").getAbsolutePath();
        Screen s = Screen.open("target/books/本地小说.txt");   // the README's relative path
        NovelInterfaceImpl host = NovelInterfaceImpl.getInstance();
        Screen.idle(500);
        assertTrue(s.text(), s.text().contains("第1章 本地第1章"));
        // The expected codes are 1 for the text book, 2 for the PDF, 3 for the large zero-filled
        // file, and 0 for both a missing file and a non-book file.
        assertEquals(1, host.checkLocalNovel(path));
        assertEquals(2, host.checkLocalNovel(new File("target/books/sample.pdf").getAbsolutePath()));
        assertEquals(3, host.checkLocalNovel(big.getAbsolutePath()));
        assertEquals(0, host.checkLocalNovel(new File(books, "none.txt").getAbsolutePath()));
        assertEquals(0, host.checkLocalNovel(new File("pom.xml").getAbsolutePath()));

        s.run("host:requestNovelShelfData|0;back;wait:300");
        assertTrue(container(s).getCurrentPage() instanceof NovelShelfPage);
        assertTrue("kept after a sync", s.text().contains("本地小说"));
    }

    /** Comics: a local EPUB of page images from the host, and a server book's EPUB through JS openbook. */
    @Test
    public void comicPageShowsArchivePages() throws Exception {
        File epub = new File(java.nio.file.Files.createTempDirectory("shelftest").toFile(), "comic.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            // Entries are written p2 first; the page counter still shows two pages, 1/2 and then
            // 2/2 after one turn.
            for (String name : new String[]{"images/p2.png", "images/p1.png"}) {
                zip.putNextEntry(new ZipEntry(name));
                // Each entry holds a 40x60 PNG written straight into the zip stream.
                Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, zip);
                zip.closeEntry();
            }
        }
        Screen s = Screen.open(epub.getPath());
        Screen.idle(500);
        NovelPageBase page = container(s).getCurrentPage();
        assertTrue(page instanceof NovelContentComicPage);
        assertTrue(s.text().contains("1/2"));
        ((NovelContentComicPage) page).turnPage(true, false);
        Screen.idle(300);
        assertTrue(s.text().contains("2/2"));

        File served = new File(System.getProperty("novel.server.dir"), "1009.epub");
        // The same archive is served as book 1009 from the server folder.
        java.nio.file.Files.copy(epub.toPath(), served.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        // The openbook request names book 1009 and its serial; callHost fills the host method's
        // parameters from the parts after the method name.
        s.run("open:qb://ext/novel/shelf;host:jsEx_ReqBrowser|openbook|{\"bookid\":\"1009\",\"serialid\":1,\"serialnum\":\"2\",\"supporttype\":2}|cb|x|0;wait:1000");
        // Removed once the step, including its wait, is done, so later tests do not find book
        // 1009.
        served.delete();
        assertTrue(container(s).getCurrentPage() instanceof NovelContentComicPage);
        assertTrue(s.text(), s.text().contains("1/2"));
    }

    @Test
    public void chapterListSortsJumpsAndMarksBought() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf");
        // Set after Screen.open, because open resets the answers to their starting values.
        NovelServer.setTestAnswers(3, 100);   // this test's own purchase
        open(s, "qb://ext/novel/chapterlist?book_id=1002");
        String text = s.text();
        assertTrue(text.contains("第6章 云城之6"));
        // indexOf equal to lastIndexOf allows one mark or none at all. The next two checks then
        // require the mark between 第3章 and 第4章 in the text, which places it on chapter 3's row.
        assertEquals("one bought mark", text.indexOf("已购"), text.lastIndexOf("已购"));
        assertTrue(text.indexOf("已购") > text.indexOf("第3章"));
        assertTrue(text.indexOf("已购") < text.indexOf("第4章"));

        // 正序 flips the order, so 第6章 comes before 第1章.
        s.run("click:正序");
        assertTrue(s.text().indexOf("第6章") < s.text().indexOf("第1章"));
        // Reopening the list rebuilds the page, and the order must be kept.
        open(s, "qb://ext/novel/chapterlist?book_id=1002");
        assertTrue("the order is kept", s.text().indexOf("第6章") < s.text().indexOf("第1章"));

        // Clicking a chapter row in the list opens that chapter in the reader.
        s.run("click:第2章;wait:500");
        assertTrue(container(s).getCurrentPage() instanceof NovelContentPage);
        assertTrue(s.text().contains("第2章 云城之2"));
    }
}
