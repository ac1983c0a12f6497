package com.tencent.mtt.external.novel;

import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;
import com.tencent.smtt.export.internal.interfaces.IX5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JsBridgeTest {
    @Test
    public void explore() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf");
        NovelInterfaceImpl host = NovelInterfaceImpl.getInstance();
        IX5WebView.WebViewImpl web = new IX5WebView.WebViewImpl(s.activity);
        String[][] cmds = {
            {"isNativemode", "{}"},
            {"getuserbookshelf", "{}"},
            {"getbookshelf", "{}"},
            {"getrecentopenbook", "{}"},
            {"isinbookshelf", "{\"bookid\":1001}"},
            {"isinbookshelf", "{\"bookid\":1009}"},
            {"getofflineprogress", "{\"bookid\":1001}"},
            {"getuserinfo", "{}"},
            {"showtoaster", "{\"toastercontent\":\"你好\"}"},
            {"add2bookshelf", "{\"bookid\":1003,\"booktitle\":\"新书\",\"owner\":\"某人\"}"},
            {"getuserbookshelf", "{}"},
            {"setbartitle", "{\"barpos\":1,\"bartitle\":\"标题\"}"},
            {"login", "{}"},
            {"userinvalid", "{}"},
            {"payment", "{\"bookid\":\"1002\",\"paytype\":1,\"price\":10}"},
            {"prepay", "{}"},
            {"gotoshare", "{}"},
            {"openurlbybrowser", "{\"url\":\"http://example.com/a\"}"},
            {"gotopage", "{\"url\":\"/forum\",\"page\":\"catalog\"}"},
            {"gotopage", "{\"url\":\"http://x/f\",\"page\":\"forums\"}"},
            {"offlinebook", "{\"bookid\":1001,\"booktitle\":\"山海行记\",\"serialnum\":5}"},
            {"openbookshelf", "{}"},
            {"chapterlist", "{\"bookid\":\"1001\",\"booktitle\":\"山海行记\"}"},
            {"openbook", "{\"bookid\":\"1001\",\"serialid\":2,\"serialnum\":\"5\"}"},
        };
        int i = 0;
        for (String[] c : cmds) {
            System.out.println("JS> " + c[0] + " " + c[1]);
            try {
                host.jsEx_ReqBrowser(c[0], c[1], "cb" + (i++), web, 0);
                s.run("wait:600");
            } catch (Throwable t) {
                System.out.println("JS! " + t);
                t.printStackTrace(System.out);
            }
            System.out.println("JS< " + shadowOf(web).getLastLoadedUrl() + " toast=" + ShadowToast.getTextOfLatestToast()
                    + " activity=" + s.activity.getClass().getSimpleName() + " next=" + shadowOf(s.activity).peekNextStartedActivity());
        }
        s.run("dump");
    }
}
