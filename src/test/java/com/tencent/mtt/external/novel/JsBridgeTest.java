/*
 * Robolectric tests of the JS bridge. Commands go into NovelInterfaceImpl through jsEx_ReqBrowser.
 * Replies come back as javascript: URLs loaded into the given web view, calling the named callback
 * with a JSON result. The @Before step opens the shelf and creates a fresh web view for each test.
 * The ask helper returns the last URL that view loaded, so a command that gets no reply returns
 * the previous reply. Tests cover queries and shelf edits, sign-in, navigation commands, openbook
 * from a host web page, and commands run by a plug-in web page's script.
 */
package com.tencent.mtt.external.novel;

import android.content.Intent;

import com.tencent.mtt.base.account.AccountInfo;
import com.tencent.mtt.base.account.AccountService;
import com.tencent.mtt.external.novel.base.ui.NovelPage;
import com.tencent.mtt.external.novel.outhost.NovelActivityImpl;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.mtt.external.novel.shelf.NovelPersonCenterPage;
import com.tencent.smtt.export.internal.interfaces.IX5WebView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The host's web view talks to the plug-in through jsEx_ReqBrowser; replies go back into that web view. */
@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    Screen s;
    NovelInterfaceImpl host;
    IX5WebView.WebViewImpl web;

    @Before
    public void open() throws Exception {
        s = Screen.open("qb://ext/novel/shelf");
        host = NovelInterfaceImpl.getInstance();
        // The web view is created on the shelf's activity, and every reply in these tests is read
        // from it.
        web = new IX5WebView.WebViewImpl(s.activity);
    }

    /**
     * The helper idles 300 ms so replies posted to the main looper are loaded before the last URL
     * is read. It returns null when nothing has been loaded yet.
     */
    String ask(String cmd, String json, String callback) {
        host.jsEx_ReqBrowser(cmd, json, callback, web, 0);
        Screen.idle(300);
        return shadowOf(web).getLastLoadedUrl();
    }

    @Test
    public void queriesAndShelfCommandsReplyToTheCallback() throws Exception {
        assertEquals("javascript:(a.call(this,{\"isNative\":true,\"rtncode\":\"0\"}))", ask("isNativemode", "{}", "a"));
        // The shelf is reported as book ids, each followed by |.
        assertTrue(ask("getuserbookshelf", "{}", "b").contains("\"bookshelf\":\"1001|1002|\""));
        assertTrue(ask("isinbookshelf", "{\"bookid\":1001}", "c").contains("\"rtncode\":\"0\""));
        assertTrue(ask("isinbookshelf", "{\"bookid\":1009}", "d").contains("\"rtncode\":\"-1\""));
        assertTrue(ask("getofflineprogress", "{\"bookid\":1001}", "e").contains("\"offlinestatus\":0"));
        assertTrue("no book opened yet", ask("getrecentopenbook", "{}", "f").contains("\"rtncode\":\"-1\""));
        // a command without parseable JSON is dropped
        assertTrue(ask("getuserbookshelf", "", "g").startsWith("javascript:(f."));
        ask("add2bookshelf", "{\"bookid\":1003,\"booktitle\":\"新书\"}", null);
        // The added book 1003 comes first, ahead of the two books already on the shelf.
        assertTrue(ask("getuserbookshelf", "{}", "h").contains("\"1003|1001|1002|\""));
        ask("showtoaster", "{\"toastercontent\":\"你好\"}", null);
        assertEquals("你好", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        s.run("open:qb://ext/novel/content?book_id=1002&book_serial_id=2;wait:1500;back");
        // After chapter 2 of book 1002 is opened and left, getbookshelf must report a nonzero
        // readtime and readchapterid 2.
        assertTrue(ask("getbookshelf", "{}", "i").matches(".*\"1002\",\"readtime\":[1-9][0-9]*,\"readchapterid\":2}.*"));
        assertTrue(ask("getrecentopenbook", "{}", "j").contains("\"booktitle\":\"云城旧事\""));
    }

    @Test
    public void loginAnswersOnlyOnceSignedIn() {
        // Before sign-in, login sends no reply and opens the sign-in window instead.
        assertNull(ask("login", "{}", "onLogin"));
        assertNotNull(Screen.find(PayTest.topDialog().getWindow().getDecorView(), "登录")); // the sign-in window
        // A failed sign-in loads nothing either.
        host.jsEx_LoginFailed(-1, "cancel", web, 0);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertTrue(ask("userinvalid", "{}", "inv").contains("\"rtncode\":\"-1\""));
        // Signing in through AccountService answers the pending onLogin callback with the account,
        // sid and skey.
        AccountService.getInstance().login(new AccountInfo(AccountInfo.TYPE_QQ, "12345", "sid1", "skey1"));
        Screen.idle(300);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:(onLogin.call(this,{"));
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"account\":\"12345\",\"sid\":\"sid1\",\"skey\":\"skey1\""));
        // Once signed in, a login with a new callback is answered after jsEx_LoginSuccess.
        ask("login", "{}", "again");
        host.jsEx_LoginSuccess(web, 0);
        Screen.idle(300);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:(again.call(this,{"));
    }

    @Test
    public void navigationCommandsOpenPagesAndTheBrowser() throws Exception {
        ask("chapterlist", "{\"bookid\":\"1001\",\"booktitle\":\"山海行记\"}", null);
        Screen.idle(1000);
        assertTrue(s.text().contains("第5章 山海之5"));
        ask("openbook", "{\"bookid\":\"1001\",\"serialid\":2,\"serialnum\":\"5\"}", null);
        Screen.idle(1000);
        assertTrue(s.text().contains("山海第2章第1段"));
        ask("openbookshelf", "{}", null);
        Screen.idle(500);
        assertTrue(s.text().contains("添加书籍"));
        ask("openurlbybrowser", "{\"url\":\"http://example.com/a\"}", null);
        // openurlbybrowser leaves the plug-in by starting an ACTION_VIEW intent for the address,
        // which is read from the shadow's queue of started activities.
        Intent view = shadowOf(s.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://example.com/a", view.getDataString());
        ask("gotopage", "{\"url\":\"/list\",\"page\":\"catalog\"}", null);
        // gotopage with page catalog starts an intent at the store route, carrying the address as
        // the url parameter.
        assertTrue(shadowOf(s.activity).getNextStartedActivity().getDataString().startsWith("qb://ext/novel/store/?url="));
    }

    /** The host shows a web page (no plug-in page, no plug-in activity): openbook shows the book in the host's window. */
    @Test
    public void openbookFromAHostWebPageShowsTheBookInTheHostWindow() {
        // Clearing the activity interface and the host window's current page leaves only the host
        // MainActivity, so openbook must show the chapter there.
        host.setActivityInterface(null);
        com.tencent.mtt.browser.window.WindowManager.getInstance().getCurrentWindow().setCurrentPage(null);
        s.activity = org.robolectric.Robolectric.buildActivity(com.tencent.mtt.MainActivity.class).setup().get();
        ask("openbook", "{\"bookid\":\"1001\",\"serialid\":2,\"serialnum\":\"5\"}", null);
        Screen.idle(1000);
        assertTrue(s.text().contains("山海第2章第1段"));
    }

    /** A plug-in web page's script calls the JS object on its web view: it opens and titles pages, and downloads a book. */
    @Test
    public void pageScriptOpensTheCommunityAndTitlesIt() throws Exception {
        s.run("open:qb://ext/novel/store");
        NovelActivityImpl activity = (NovelActivityImpl) s.activity;
        // Page forums opens a NovelPersonCenterPage, and its bar shows the given bartitle.
        s.run("js:gotopage|{\"url\":\"http://example.com/forum\",\"page\":\"forums\",\"bartitle\":\"论坛\"}|;wait:500");
        NovelPage forum = activity.mContainer.getCurrentPage();
        assertTrue(forum instanceof NovelPersonCenterPage);
        assertTrue(s.text().contains("论坛"));
        s.run("js:setbartitle|{\"barpos\":1,\"bartitle\":\"新标题\"}|");
        assertTrue(s.text().contains("新标题"));
        assertEquals("javascript:(cb.call(this,{\"isNative\":true,\"rtncode\":\"0\"}))",
                s.callPageScript(new String[]{"isNativemode", "{}", "cb"}));
        s.run("js:gotopage|{\"url\":\"http://example.com/award\",\"page\":\"award\",\"bartitle\":\"投票\"}|;wait:500");
        // A second gotopage opens a new page object rather than reusing the forum page.
        assertNotSame(forum, activity.mContainer.getCurrentPage());
        assertTrue(s.text().contains("投票"));
        s.run("js:offlinebook|{\"bookid\":1001,\"booktitle\":\"山海行记\",\"serialnum\":5}|;wait:3000");
        // After offlinebook, the download must report offlineprogress 100, finishrate 100 and
        // offlinestatus 3.
        assertTrue(ask("getofflineprogress", "{\"bookid\":1001}", "p").contains("\"offlineprogress\":100,\"finishrate\":100,\"serialid\":1,\"offlinestatus\":3"));
    }
}
