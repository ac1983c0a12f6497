package com.tencent.mtt.external.novel;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.engine.NovelCacheEngine;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.shelf.ContentPageBase;
import com.tencent.mtt.external.novel.shelf.NovelContainer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.*;

/** Reading an online book, a local TXT book and a PDF, from the start. */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {
    static final String TXT = new File("target/books/本地小说.txt").getAbsolutePath();
    static final String PDF = new File("target/books/sample.pdf").getAbsolutePath();

    static ContentPageBase page(View v) {
        if (v instanceof ContentPageBase && v.getVisibility() == View.VISIBLE) {
            return (ContentPageBase) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ContentPageBase p = page(((ViewGroup) v).getChildAt(i));
                if (p != null) {
                    return p;
                }
            }
        }
        return null;
    }

    static NovelInfo shelfBook(String id) {
        return NovelDataManager.getInstance().getNovelInfo(id, 0, 0);
    }

    /** Online book: text, page and chapter turns, prefetch, and the read position kept for a new process. */
    @Test
    public void onlineBookReadsAndReopensWhereLeft() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:1500");
        assertTrue(s.text(), s.text().contains("山海第1章第1段") && s.text().contains("1/3    1/5"));
        // the next chapter is prefetched, but the shelf still records chapter 1 as read
        assertNotNull(NovelCacheEngine.getInstance().readChapter("1001", 2));
        assertEquals(1, shelfBook("1001").getReadSerialId());
        s.run("tap:300,200");
        assertTrue(s.text(), s.text().contains("2/3    1/5"));
        s.run("tap:300,200;tap:300,200;tap:300,200");
        assertTrue(s.text(), s.text().contains("第2章 山海之2") && s.text().contains("2/3    2/5"));
        assertEquals("第2章 山海之2", shelfBook("1001").readChapterName);

        s = Screen.open("qb://ext/novel/shelf");
        assertTrue(s.text(), s.text().contains("读到：第2章 山海之2"));
        s.run("click:山海行记;wait:1500");
        assertTrue(s.text(), s.text().contains("第2章 山海之2") && s.text().contains("2/3    2/5"));
    }

    /** Two readers alive at once: the second book's prefetched chapter does not reach the first reader. */
    @Test
    public void twoReadersGetOnlyTheirOwnChapters() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:1500");
        android.app.Activity first = s.activity;
        s.run("open:qb://ext/novel/content?book_id=1002;wait:1500");
        assertTrue(s.text(), s.text().contains("云城第1章第1段"));
        s.activity = first;
        s.run("tap:300,200;tap:300,200;tap:300,200");
        assertTrue(s.text(), s.text().contains("山海第2章第1段"));
    }

    /** Local TXT from the host: split into chapters, read without a server; menu, next chapter, back key. */
    @Test
    public void localTxtIsSplitAndRead() throws Exception {
        Screen s = Screen.open(TXT).run("wait:1000");
        String t = s.text();
        assertTrue(t, t.contains("这是本地小说第1章的第1段") && t.contains("1/4"));
        assertFalse(t, t.contains("加载失败"));
        assertEquals(4, NovelDataManager.getInstance().getChapters(TXT).size());
        s.run("tap:160,200");
        assertTrue(s.text(), s.text().contains("下一章"));
        s.run("click:下一章;wait:500");
        assertTrue(s.text(), s.text().contains("这是本地小说第2章的第1段") && s.text().contains("2/4"));
        assertEquals(2, shelfBook(TXT).getReadSerialId());

        // the shelf opens it again; the back key first closes the reader menu, then leaves the reader
        s.run("open:qb://ext/novel/shelf;wait:1000;click:本地小说;wait:1000");
        assertTrue(s.text(), s.text().contains("这是本地小说第2章的第1段"));
        s.run("tap:160,200;back");
        assertTrue(s.text(), s.text().contains("这是本地小说第2章") && !s.text().contains("下一章"));
        s.run("back");
        assertTrue(s.text(), s.text().contains("添加书籍"));
    }

    /** PDF: open at page 1 of 3, page on, catalog from the file's outline, jump from the catalog, reopen there. */
    @Test
    public void pdfPagesJumpsAndCatalog() throws Exception {
        Screen s = Screen.open(PDF).run("wait:1000");
        assertTrue(s.text(), s.text().contains("1 / 3"));
        s.run("tap:300,200");
        assertTrue(s.text(), s.text().contains("2 / 3"));
        assertEquals(2, page(s.activity.getWindow().getDecorView()).bookInfo.getReadChapter());

        ArrayList<ChapterInfo> catalog = NovelDataManager.getInstance().getChapters(PDF);
        assertEquals(2, catalog.size());
        assertEquals("结尾", catalog.get(1).chapterName);
        assertEquals(3, catalog.get(1).startPage);
        s.run("tap:160,240;click:目录;wait:500;click:结尾;wait:500");
        assertTrue(s.text(), s.text().contains("3 / 3"));

        // a new process: the shelf reopens it at that page, the catalog's first entry opens a new page at page 1
        s = Screen.open("qb://ext/novel/shelf").run("click:sample;wait:1000");
        assertTrue(s.text(), s.text().contains("3 / 3"));
        s.run("open:qb://ext/novel/chapterlist?book_id=" + PDF + "&book_file_type=2;wait:500;click:开篇;wait:1000");
        assertTrue(s.text(), s.text().contains("1 / 3"));
        ContentPageBase pdf = page(s.activity.getWindow().getDecorView());

        // another PDF (2 pages) opened in the same reader page shows its own file
        File two = new File("target/books/two.pdf");
        String raw = new String(Files.readAllBytes(new File(PDF).toPath()), "ISO-8859-1");
        raw = raw.replace("[3 0 R 4 0 R 5 0 R] /Count 3", "[4 0 R 5 0 R]       /Count 2"); // same length: xref holds
        Files.write(two.toPath(), raw.replaceFirst("/Type /Page /Parent", "/Type /Xage /Parent").getBytes("ISO-8859-1"));
        Bundle other = new Bundle();
        other.putString("book_id", two.getAbsolutePath());
        other.putInt("book_file_type", 2);
        ((NovelContainer) pdf.getContainer()).openNativePage(21, other, true, null);
        Screen.idle(500);
        assertTrue(s.text(), s.text().contains("1 / 2"));
    }
}
