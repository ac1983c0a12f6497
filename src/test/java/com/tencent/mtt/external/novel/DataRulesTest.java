/*
 * Robolectric tests that drive the novel plug-in through the shared Screen helper while switching
 * the shadowed network on and off. They check error notes and retry, the refusal of an unknown
 * book, how local TXT files are split into chapters, and how reading records are stored. The
 * static network helper swaps the active NetworkInfo that the code under test reads. The txt
 * helper writes a book file in a chosen charset under target/books. Each test opens its Screen
 * before cutting the network, so only the later loads run offline.
 */
package com.tencent.mtt.external.novel;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.browser.db.DatabaseManager;
import com.tencent.mtt.browser.db.user.UserReadAction;
import com.tencent.mtt.external.novel.base.model.ChapterInfo;
import com.tencent.mtt.external.novel.base.model.ReadActionRecord;
import com.tencent.mtt.external.novel.engine.NovelDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rules and error paths under reading: no network, unknown books, local TXT splitting, reading records. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {
    /**
     * Tests both look for this label in the screen text and click it by this text, so it must
     * match the displayed retry label exactly.
     */
    static final String RETRY = "加载失败，点击重试";

    /**
     * Passing false installs null, so the shadowed ConnectivityManager reports no active network.
     * Passing true installs a connected mobile network.
     */
    static void network(boolean on) {
        ConnectivityManager cm = (ConnectivityManager) ContextHolder.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * The text is encoded in the given charset so a test can check encoding detection on read. The
     * parent folder is created first because FileOutputStream fails on a missing directory. A
     * rerun overwrites the file.
     */
    static File txt(String name, String text, String charset) throws Exception {
        File f = new File("target/books/" + name);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(charset));
        }
        return f;
    }

    /** No network: an uncached chapter shows the error with retry, which does nothing until the network is back. */
    @Test
    public void uncachedChapterOfflineShowsRetryThatLoadsOnceOnline() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf");
        // The network goes off only after the shelf is showing, so the shelf itself loads normally
        // and only the chapter load fails.
        network(false);
        s.run("click:山海行记;wait:2000");
        assertTrue(s.text(), s.text().contains(RETRY) && !s.text().contains("山海第1章第1段"));
        s.run("click:" + RETRY + ";wait:1500");
        // The first retry runs while still offline, so the error note must stay.
        assertTrue("a retry without network stays on the error", s.text().contains(RETRY));
        network(true);
        s.run("click:" + RETRY + ";wait:1500");
        assertTrue(s.text(), s.text().contains("山海第1章第1段") && !s.text().contains(RETRY));

        // a book the server does not know opens no reader
        s.run("open:qb://ext/novel/content?book_id=1009;wait:1000");
        assertEquals("该书暂时无法阅读", ShadowToast.getTextOfLatestToast());
        // After the refusal toast the screen text must be empty.
        assertEquals("", s.text());
    }

    /** The same for the chapter list: its failure note and retry (action 301) wait for the network. */
    @Test
    public void chapterListOfflineFailsThenRetryListsOnline() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf");
        network(false);
        s.run("open:qb://ext/novel/chapterlist?book_id=1001;wait:1500");
        assertTrue(s.text(), s.text().contains("目录加载失败") && !s.text().contains("第1章"));
        s.run("click:" + RETRY + ";wait:1500");
        assertTrue("a retry without network stays on the error", s.text().contains("目录加载失败"));
        network(true);
        s.run("click:" + RETRY + ";wait:1500");
        assertTrue(s.text(), s.text().contains("第5章 山海之5") && !s.text().contains("目录加载失败"));
    }

    /** A GBK file without headings is one part; text before the first heading is a chapter named after the book. */
    @Test
    public void localTxtWithoutHeadingsInGbkAndWithAPreface() throws Exception {
        // The file has no chapter headings, so the chapter list must hold exactly one part, named
        // 第1节, and the screen must show 1/1.
        File gbk = txt("无章节.txt", "　　山间小路弯弯曲曲。\n　　他走了很久。\n", "GBK");
        Screen s = Screen.open(gbk.getAbsolutePath()).run("wait:1000");
        assertTrue(s.text(), s.text().contains("山间小路弯弯曲曲") && s.text().contains("1/1"));
        ArrayList<ChapterInfo> parts = NovelDataManager.getInstance().getChapters(gbk.getAbsolutePath());
        assertEquals(1, parts.size());
        assertEquals("第1节", parts.get(0).chapterName);

        // Three parts are expected. The line before the first heading becomes a part named after
        // the file without .txt, followed by one part per heading. The book opens on that first
        // part, so 正文一 must not show yet.
        File pre = txt("有序言.txt", "序言在此。\n第一章 起程\n正文一。\n第二章 归来\n正文二。\n", "UTF-8");
        s = Screen.open(pre.getAbsolutePath()).run("wait:1000");
        assertTrue(s.text(), s.text().contains("序言在此。") && s.text().contains("1/3") && !s.text().contains("正文一"));
        ArrayList<String> names = new ArrayList<String>();
        for (ChapterInfo c : NovelDataManager.getInstance().getChapters(pre.getAbsolutePath())) {
            names.add(c.chapterName);
        }
        assertEquals(java.util.Arrays.asList("有序言", "第一章 起程", "第二章 归来"), names);
    }

    /** Sessions read offline wait in the store, which past 100 drops the earliest. */
    @Test
    public void readRecordsWaitOfflineAndTheEarliestIsDropped() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf");
        NovelDataManager.getInstance().getReadActionManager(); // a new version clears the old records once
        // 101 records are inserted, and the reading session below adds one more, making 102. The
        // expected 101 rows starting at b2 mean exactly the earliest, b1, is dropped.
        for (int i = 1; i <= 101; i++) {
            ReadActionRecord r = new ReadActionRecord();
            r.bookId = "b" + i;
            r.chapterCount = 1;
            NovelDataManager.getInstance().dbHelper.insertReadAction(r);
        }
        s.run("click:山海行记;wait:2000");
        // Offline, the session record is not uploaded, so uploads stays empty and the record stays
        // in the database.
        network(false);
        // The taps move through the chapter and back closes the reader, which ends the session and
        // stores its record.
        s.run("tap:300,400;tap:300,400;tap:300,400;wait:500;back;wait:1000");
        List<UserReadAction> stored = DatabaseManager.getUserDatabase().loadAll(UserReadAction.class);
        assertEquals(0, ReadingRecordsTest.uploads().size());
        assertEquals(101, stored.size());
        assertEquals("b2", stored.get(0).bookId);
        // Index 100 is the last of the 101 rows and holds the session's own record for book 1001.
        assertEquals("1001", stored.get(100).bookId);
    }
}
