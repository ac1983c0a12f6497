package com.tencent.mtt.external.novel;

import android.database.sqlite.SQLiteDatabase;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.external.novel.base.data.NovelQuanRequester;
import com.tencent.mtt.external.novel.base.model.ReadActionRecord;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.engine.NovelQuanDataManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.inhost.db.NovelInfoMapper;
import com.tencent.mtt.novelserver.NovelServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Reading statistics, community posts around the read chapter, and the signed-out user's shelf moving on sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ReadingRecordsTest {
    @Test
    public void readingSessionIsStoredAndUploadedOnLeavingReader() throws Exception {
        Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:2000;tap:300,400;tap:300,400;tap:300,400;wait:500;back;wait:1000");
        ArrayList<Object> uploaded = NovelServer.getInstance(ContextHolder.getAppContext()).readActions;
        assertEquals(1, uploaded.size());
        ReadActionRecord r = (ReadActionRecord) uploaded.get(0);
        assertEquals("1001", r.bookId);
        assertEquals(2, r.chapterCount); // chapter 1 and the first page of chapter 2
        assertEquals(2, r.lastSerialId);
    }

    @Test
    public void postsAreAskedForTheChaptersAroundTheReadOne() throws Exception {
        Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:2000");
        final ArrayList<Integer> asked = new ArrayList<Integer>();
        NovelQuanDataManager posts = new NovelQuanDataManager(new NovelQuanRequester() {
            @Override
            public void requestBookQuanPostInfos(String bookId, ArrayList<Integer> chapterIds, Map<Integer, Integer> serialMap,
                                                 boolean refresh, boolean isLogin, String quanId) {
                asked.addAll(chapterIds);
            }
        }, NovelDataManager.getInstance());
        NovelInfo book = new NovelInfo("1001", 0);
        book.serialNum = 5;
        book.setCurSerialId(5);
        posts.getBookQuanPostInfos(5, book, false, false, false);
        assertEquals(Arrays.asList(4, 5), asked);
    }

    @Test
    public void signedOutShelfMovesToUserOnSignIn() throws Exception {
        File dbFile = RuntimeEnvironment.getApplication().getDatabasePath("default_user.db");
        dbFile.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
        NovelInfoMapper.createTable(db);
        NovelInfo old = new NovelInfo("1003", 0);
        old.bookName = "旧书";
        NovelInfoMapper.insert(db, old);
        db.close();
        Screen.open("qb://ext/novel/shelf");
        PayTest.login();
        NovelInfo moved = NovelDataManager.getInstance().getNovelInfo("1003", 0, 0);
        assertNotNull(moved);
        assertEquals("旧书", moved.bookName);
        db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(0, db.rawQuery("SELECT * FROM tb_bookinfo", null).getCount());
        db.close();
        boolean stored = false; // in the user's database
        for (NovelInfo b : NovelDataManager.getInstance().dbHelper.loadNovels()) stored |= b.bookId.equals("1003");
        assertTrue(stored);
    }
}
