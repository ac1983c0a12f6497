/*
 * Robolectric tests of rules and error paths across the novel plug-in's container, host interface,
 * JS bridge, snapshot manager, pay flow and offline downloads. Each test stores its Screen in the
 * field s. The container helper uses it to reach the NovelContainerBase of the plug-in activity
 * shown. The js helper sends a bridge command whose reply lands in the web view held in web. The
 * toast helper reads the latest shadowed toast. The pay test sets the answers of the test
 * NovelServer step by step.
 */
package com.tencent.mtt.external.novel;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.Bundle;

import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.model.NovelOfflineInfo;
import com.tencent.mtt.external.novel.base.outhost.NovelActivityBase;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.base.ui.NovelPageBase;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.external.novel.engine.NovelOfflineManager;
import com.tencent.mtt.external.novel.engine.NovelSnapshotManager;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.novel.shelf.NovelContentPage;
import com.tencent.mtt.external.novel.shelf.NovelShelfPage;
import com.tencent.mtt.external.novel.shelf.NovelStorePage;
import com.tencent.mtt.novelserver.NovelServer;
import com.tencent.smtt.export.internal.interfaces.IX5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Rules and error paths under the container, the host calls, the JS bridge, snapshots, pay and offline. */
@RunWith(RobolectricTestRunner.class)
public class HostRulesTest {
    /**
     * Each test must set this before calling container(). container() casts the activity to
     * NovelActivityBase, so it only works while a plug-in activity is shown.
     */
    Screen s;

    NovelContainerBase container() {
        return ((NovelActivityBase) s.activity).mContainer;
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** loadUrl: a refused or undecodable original address falls back to the shelf; the current URL is not opened again. */
    @Test
    public void loadUrlFallsBackToShelfAndIgnoresTheCurrentUrl() throws Exception {
        s = Screen.open("qb://ext/novel/store");
        NovelContainerBase c = container();
        // This page count is the baseline: reloading the URL already shown, or opening the unknown
        // page type 99, must both leave the page list at this size.
        int pages = c.pageList.size();
        c.loadUrl("qb://ext/novel/store");
        Screen.idle(300);
        assertEquals("same URL: nothing opens", pages, c.pageList.size());
        c.openNativePage(99, new Bundle(), true, null);
        assertEquals("unknown page type: nothing opens", pages, c.pageList.size());

        // A url= parameter holding a javascript: address is refused. The container falls back to
        // the shelf and reports the shelf URL as current.
        c.loadUrl("qb://ext/novel/store?url=javascript%3Aalert(1)");
        Screen.idle(300);
        assertTrue(c.getCurrentPage() instanceof NovelShelfPage);
        assertEquals("qb://ext/novel/shelf", c.getUrl());
        // The test returns to the store first so the next fallback starts from a page other than
        // the shelf; otherwise landing on the shelf would prove nothing.
        c.loadUrl("qb://ext/novel/store");
        Screen.idle(300);
        assertTrue(c.getCurrentPage() instanceof NovelStorePage);
        // %zz is not a valid percent escape, so decoding the address fails and the shelf opens
        // again.
        c.loadUrl("qb://ext/novel/store?url=%zz");
        Screen.idle(300);
        assertTrue(c.getCurrentPage() instanceof NovelShelfPage);
    }

    /** Type 20 refuses a server book id nobody knows. */
    @Test
    public void unknownBookRefused() throws Exception {
        s = Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:1500");
        NovelContainerBase c = container();
        NovelPageBase text = c.getCurrentPage();
        assertTrue(text instanceof NovelContentPage);

        Bundle unknown = new Bundle();
        unknown.putString("book_id", "9999");
        // Book 9999 is unknown to the server. The toast must be the unavailable message, and the
        // same reader page object must stay on top.
        c.openNativePage(20, unknown, true, null);
        Screen.idle(500);
        assertEquals(ResourceUtils.getString(R.string.novel_book_unavailable), toast());
        assertSame(text, c.getCurrentPage());
    }

    /** Host calls: no snapshot of a window without a novel; a page turn drops stale snapshots; an empty file is no book. */
    @Test
    public void hostCallsOnOtherWindowsStaleSnapshotsAndEmptyFiles() throws Exception {
        s = Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:1500");
        NovelInterfaceImpl host = NovelInterfaceImpl.getInstance();
        // A zero-byte file is created in a fresh temp folder, and checkLocalNovel must return 0
        // for it.
        File empty = new File(java.nio.file.Files.createTempDirectory("hostrules").toFile(), "空书.txt");
        assertTrue(empty.createNewFile());
        assertEquals(0, host.checkLocalNovel(empty.getPath()));
        NovelSnapshotManager snaps = NovelSnapshotManager.getInstance();
        // Window 7 shows no novel, so no snapshot is kept for it.
        host.snapShotNovelWindow(7, Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888), false, 60, 100);
        assertNull(snaps.getSnapShot(7, false, false));

        // Window 1 holds the reader, so its snapshot is kept.
        host.snapShotNovelWindow(1, Bitmap.createBitmap(60, 100, Bitmap.Config.ARGB_8888), false, 60, 100);
        assertNotNull(snaps.getSnapShot(1, false, false));
        ((NovelContentPage) container().getCurrentPage()).reader.doAction(17, null, null);
        // After reader action 17 and an idle, the snapshot of window 1 must be gone.
        Screen.idle(300);
        assertNull("the window shows another page: its old snapshot is gone", snaps.getSnapShot(1, false, false));
    }

    /**
     * Each test that uses js creates this view. Bridge replies arrive in it as javascript: URLs,
     * which the shadow records as the last loaded URL.
     */
    IX5WebView.WebViewImpl web;

    void js(String cmd, String json, String callback) {
        NovelInterfaceImpl.getInstance().jsEx_ReqBrowser(cmd, json, callback, web, 0);
        Screen.idle(300);
    }

    /** JS bridge: a missing field answers -1, an unknown command no reply, a repeat within a second is dropped. */
    @Test
    public void jsBridgeMissingFieldsUnknownCommandsAndRepeats() throws Exception {
        s = Screen.open("qb://ext/novel/shelf");
        web = new IX5WebView.WebViewImpl(s.activity);
        // The empty JSON has no bookid, so the reply to callback a carries rtncode -1.
        js("isinbookshelf", "{}", "a");
        assertEquals("javascript:(a.call(this,{\"rtncode\":\"-1\"}))", shadowOf(web).getLastLoadedUrl());
        js("nosuchcommand", "{}", "b");
        // An unknown command loads nothing, so the last URL is still the reply to a.
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:(a."));
        String say = "{\"toastercontent\":\"再说一次\"}";
        int toasts = ShadowToast.shownToastCount();
        js("showtoaster", say, null);
        // The same command and JSON are sent twice in a row, but only one toast may appear.
        js("showtoaster", say, null);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // Waiting more than a second lets the identical command through again, which adds a second
        // toast.
        Thread.sleep(1100);
        js("showtoaster", say, null);
        assertEquals(toasts + 2, ShadowToast.shownToastCount());

        // openbook: no book id is refused with a tip
        js("openbook", "{\"bookid\":\"\",\"serialid\":1,\"serialnum\":\"5\"}", null);
        assertEquals(ResourceUtils.getString(R.string.book_id_empty_tip), toast());
        assertTrue(container().getCurrentPage() instanceof NovelShelfPage);
    }

    /** Pay flow: a book not for sale ends with the book-info error; a whole-book buy checks the discount it gets. */
    @Test
    public void payFlowBookInfoAndDiscountErrors() throws Exception {
        s = Screen.open("qb://ext/novel/shelf");
        PayTest.login();
        // The act string carries the bridge command, its JSON and the remaining call arguments
        // separated by |. With book 1001 the pay flow ends with the book-info error toast, and no
        // dialog opens.
        s.act("host:jsEx_ReqBrowser|payment|{\"bookid\":\"1001\",\"paytype\":1,\"price\":20}|null|null|0");
        Screen.idle(1500);
        assertEquals(ResourceUtils.getString(R.string.pay_book_info_error), toast());
        assertNull(PayTest.topDialog());

        // With the second test answer at 150, the whole-book buy ends with the discount error.
        NovelServer.setTestAnswers(0, 150);
        NovelInfo book = NovelDataManager.getInstance().getNovelInfo("1002", 0, 0);
        book.payType = 2; // this test's whole-book sale, at 12.00
        book.price = 12L;
        String pay = "host:jsEx_ReqBrowser|payment|{\"bookid\":\"1002\",\"paytype\":2,\"price\":20}|null|null|0";
        s.act(pay);
        Screen.idle(1500);
        assertEquals(ResourceUtils.getString(R.string.pay_discount_error), toast());
        assertNull(PayTest.topDialog());

        // With the answer at 80, the prompt opens. Worked example: 12.00 at 80 percent is 9.60,
        // which the prompt shows as 960 书币.
        NovelServer.setTestAnswers(0, 80);
        // The wait passes one second so the repeated payment command is not dropped as a repeat.
        Thread.sleep(1100);
        s.act(pay);
        Screen.idle(1500);
        android.view.View prompt = PayTest.topDialog().getWindow().getDecorView();
        assertNotNull(Screen.find(prompt, "购买全本"));
        assertNotNull("80% of 12.00", Screen.find(prompt, "960书币（9.60元）"));
    }

    /** A download the lost network broke off goes on when it is back; clearing temp files keeps the offline book. */
    @Test
    public void offlineDownloadResumesWhenTheNetworkReturns() throws Exception {
        s = Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:2000;tap:160,240;wait:500;click:下载;wait:1000");
        // Chapters 3 to 5 are deleted so the download must fetch them again.
        for (int c = 3; c <= 5; c++) {
            OfflineTest.chapterFile(c + ".txt").delete(); // read ahead when the book opened
        }
        PayTest.exact(PayTest.topDialog().getWindow().getDecorView(), "下载").performClick();
        // Main-looper tasks run one at a time until chapter 3 lands, so the network is cut in the
        // middle of the download rather than after it.
        while (!OfflineTest.chapterFile("3.txt").isFile()) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Screen.idle(2000);
        assertEquals("网络错误，缓存失败(-1)", toast());
        // The cut stops the download before chapter 4 is written.
        assertFalse(OfflineTest.chapterFile("4.txt").exists());
        shadowOf(cm).setActiveNetworkInfo(network);
        // Restoring the network info on the shadow sends no broadcast, so CONNECTIVITY_ACTION is
        // sent here to let the download resume.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Screen.idle(3000);
        NovelOfflineInfo info = NovelOfflineManager.getInstance().getOfflineInfo("1001");
        // When it resumes, the offline info must reach state 3 with curSerialId 5.
        assertEquals(3, info.state);
        assertEquals(5, info.curSerialId);
        // clearTmpFiles must leave all five downloaded chapter files in place.
        NovelInterfaceImpl.getInstance().clearTmpFiles();
        for (int c = 1; c <= 5; c++) {
            assertTrue(OfflineTest.chapterFile(c + ".txt").isFile());
        }
    }
}
