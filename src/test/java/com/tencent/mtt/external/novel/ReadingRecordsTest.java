/*
 * Drives the plug-in through Screen and checks the result in three places: the upload file in the
 * folder named by novel.server.dir, the pages and dialogs in the activity's container, and the
 * SQLite databases before and after signing in. Each test starts with Screen.open, which clears
 * static singletons, so no test depends on state that another one left behind.
 */
package com.tencent.mtt.external.novel;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.external.novel.base.ui.NovelPage;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.outhost.NovelActivityImpl;
import com.tencent.mtt.external.novel.shelf.NovelContentPage;
import com.tencent.mtt.external.novel.shelf.NovelPersonCenterPage;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Reading statistics, community posts around the read chapter, and the signed-out user's shelf moving on sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ReadingRecordsTest {
    @Test
    public void readingSessionIsStoredAndUploadedOnLeavingReader() throws Exception {
        // The waits let the book load and the page turns settle. The three taps at one point turn
        // pages, and back leaves the reader, which is what produces the upload.
        Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:2000;tap:300,400;tap:300,400;tap:300,400;wait:500;back;wait:1000");
        List<String> uploaded = uploads();
        // Exactly one line is expected for the whole session, not one per page turn.
        assertEquals(1, uploaded.size());
        // chapter 1 and the first page of chapter 2
        assertTrue(uploaded.get(0), uploaded.get(0).matches("ReadActionRecord\\{1001,.*,chapters=2,.*,last=2}"));
    }

    /** The records the server stand-in got, as it keeps them in its folder. */
    static List<String> uploads() throws Exception {
        // With novel.server.dir unset, File(null, child) names read.actions relative to the
        // working directory.
        File f = new File(System.getProperty("novel.server.dir"), "read.actions");
        // A missing file gives an empty list, so the size check fails on the count instead of
        // throwing.
        return f.exists() ? java.nio.file.Files.readAllLines(f.toPath()) : new ArrayList<String>();
    }

    /** The reader asks the server for the book's circle, the posts around the read chapter and its offers: 1001 has them, 1002 none. */
    @Test
    public void aBookWithPostsShowsItsCircleButtonForumAndOffers() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:2000");
        NovelContentPage page = (NovelContentPage) ((NovelActivityImpl) s.activity).mContainer.getCurrentPage();
        // The data manager already holds this book's posts once the reader has opened it; the
        // first post's text must match the server's data for book 1001.
        assertEquals("等更新", NovelDataManager.getInstance().getBookQuanPostInfos(2, page.bookInfo, false, false, false).vPostMsgs.get(0).sPostText);
        page.titleBar.findViewById(105).performClick();
        Screen.idle(300);
        assertNotNull(Screen.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "续读云城旧事"));
        // Dismissed so that the last check, which reads the latest dialog, can tell whether a new
        // dialog opened rather than seeing this one.
        ShadowDialog.getLatestDialog().dismiss();
        View circle = page.titleBar.findViewById(104);
        assertEquals(View.VISIBLE, circle.getVisibility());
        circle.performClick();
        Screen.idle(500);
        NovelPage forum = ((NovelActivityImpl) s.activity).mContainer.getCurrentPage();
        assertTrue(forum instanceof NovelPersonCenterPage);
        assertTrue(forum.getPageUrl().endsWith("1001.posts"));
        // Two backs return from the forum and the reader to the shelf, then the second book is
        // opened.
        s.run("back;wait:500;back;wait:500;click:云城旧事;wait:2000");
        page = (NovelContentPage) ((NovelActivityImpl) s.activity).mContainer.getCurrentPage();
        // For the book without posts, the view stays in the layout but is INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, page.titleBar.findViewById(104).getVisibility());
        page.titleBar.findViewById(105).performClick();
        // No new dialog appears, so the latest dialog is still the dismissed one, which is not
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void signedOutShelfMovesToUserOnSignIn() throws Exception {
        // The signed-out database is written before the plug-in starts, so the shelf starts with a
        // book 1003 that belongs to no user.
        File dbFile = RuntimeEnvironment.getApplication().getDatabasePath("default_user.db");
        // The databases folder may not exist yet in a fresh Robolectric application.
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        db.execSQL("CREATE TABLE tb_bookinfo (bookId, bookName, importSrcCpId)");
        db.execSQL("INSERT INTO tb_bookinfo VALUES ('1003', '旧书', 0)");
        db.close();
        Screen.open("qb://ext/novel/shelf");
        PayTest.login();
        NovelInfo moved = NovelDataManager.getInstance().getNovelInfo("1003", 0, 0);
        assertNotNull(moved);
        assertEquals("旧书", moved.bookName);
        db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // After sign-in the signed-out table must be empty, so the book was moved and not copied.
        assertEquals(0, db.rawQuery("SELECT * FROM tb_bookinfo", null).getCount());
        db.close();
        boolean stored = false; // in the user's database
        // The |= keeps the flag true once any loaded book has id 1003.
        for (NovelInfo b : NovelDataManager.getInstance().dbHelper.loadNovels()) stored |= b.bookId.equals("1003");
        assertTrue(stored);
    }
}
