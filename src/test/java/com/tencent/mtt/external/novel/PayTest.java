package com.tencent.mtt.external.novel;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mtt.base.functionwindow.FunctionWindowManager;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.browser.share.ShareHelper;
import com.tencent.mtt.external.R;
import com.tencent.mtt.external.novel.base.outhost.NovelActivityBase;
import com.tencent.mtt.external.novel.base.ui.PromptDialog;
import com.tencent.mtt.external.novel.shelf.ContentPageBase;
import com.tencent.mtt.external.novel.shelf.NovelPayChapterAdapter;
import com.tencent.mtt.uifw2.base.ui.editablerecyclerview.EditableRecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Buying chapters of 云城旧事 (1002: chapters 3-6 paid) from the reader: billing never grants them. */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
    Screen screen;
    ContentPageBase page;
    final int[] finished = {0};

    /** Reads 云城旧事 up to its first paid chapter; the reader shows the buy bar over it. */
    void openPaidChapter() throws Exception {
        screen = Screen.open("qb://ext/novel/shelf").run("click:云城旧事;wait:2000");
        page = (ContentPageBase) ((NovelActivityBase) screen.activity).mContainer.getCurrentPage();
        for (int i = 0; i < 6 && !screen.text().contains("第3章"); i++) {
            screen.act("tap:300,400");
        }
        screen.act("wait:1000");
        assertEquals(View.VISIBLE, page.purchaseView.getVisibility());
        assertEquals("第3章 云城之3  20", page.purchaseView.priceText.getText().toString());
        page.pageListeners.put(this, new ContentPageBase.PageListener() {
            public void onReaderAction(int action, Object arg1, Object arg2) {
            }

            public void onViewTagClick(int tag) {
            }

            public void onPayFlowFinished() {
                finished[0]++;
            }
        });
    }

    /** 下一章 onto the paid chapter: its price and buy bar with no loading cover over them, and the menu opens there. */
    @Test
    public void nextChapterOntoPaidChapterLeavesNoCover() throws Exception {
        screen = Screen.open("qb://ext/novel/shelf").run("click:云城旧事;wait:2000;tap:160,240;click:下一章;wait:1500;"
                + "tap:160,240;click:下一章;wait:1500;tap:160,240");
        String t = screen.text();
        assertTrue(t, t.contains("第3章 云城之3  20\n购买") && t.contains("3/6\n上一章"));
        assertFalse(t, t.contains(ResourceUtils.getString(R.string.novel_loading)));
    }

    /** Signs in as a person would: 登录 in the sign-in window (106). */
    static void login() {
        FunctionWindowManager.getInstance().startWindow(106, null);
        exact(topDialog().getWindow().getDecorView(), "登录").performClick();
        Screen.idle(300);
    }

    static Dialog topDialog() {
        Dialog top = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) top = d;
        }
        return top;
    }

    static <T extends View> T find(View v, Class<T> type) {
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T f = find(((ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    static View exact(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = exact(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    void click(View root, String text) {
        View v = exact(root, text);
        assertNotNull(text, v);
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        Screen.idle(1000);
    }

    PromptDialog prompt() {
        return find(screen.activity.getWindow().getDecorView(), PromptDialog.class);
    }

    @Test
    public void severalChaptersThroughSelectorEndUnpaid() throws Exception {
        openPaidChapter();
        click(page.purchaseView, "批量");
        click(topDialog().getWindow().getDecorView(), "登录"); // the sign-in window: the flow goes on signed in
        View window = topDialog().getWindow().getDecorView();
        NovelPayChapterAdapter chapters = (NovelPayChapterAdapter) find(window, EditableRecyclerView.class).getAdapter();
        click(window, "全选");
        assertEquals(4, chapters.getSelectedChapters().size()); // the free chapters 1-2 are not for sale
        click(window, "购买");
        assertFalse(topDialog() != null && topDialog().getWindow().getDecorView() == window);
        // the server refuses the buy (no balance): recharge, which billing refuses too
        assertTrue(screen.text().contains("余额不足，请先充值"));
        prompt().findViewById(PromptDialog.ID_CONFIRM).performClick();
        Screen.idle(500);
        assertTrue(screen.text().contains("购买失败"));
        assertEquals(1, finished[0]);
        assertEquals(View.VISIBLE, page.purchaseView.getVisibility());
    }

    @Test
    public void signInRefusedThenRechargeReplaysBuyUntilCancelled() throws Exception {
        openPaidChapter();
        click(page.purchaseView, "购买");
        click(topDialog().getWindow().getDecorView(), "关闭"); // the sign-in window, closed without signing in
        assertEquals(1, finished[0]);
        assertTrue(prompt() == null);
        Thread.sleep(1100); // the buy buttons ignore a second click within a second
        ShareHelper.setPaid(true);
        click(page.purchaseView, "购买");
        click(topDialog().getWindow().getDecorView(), "登录");
        prompt().findViewById(PromptDialog.ID_CONFIRM).performClick(); // recharge succeeds: the buy is sent again
        Screen.idle(1000);
        assertEquals(1, finished[0]);
        assertTrue(screen.text().contains("余额不足，请先充值"));
        prompt().findViewById(PromptDialog.ID_CANCEL).performClick();
        Screen.idle(500);
        assertEquals(2, finished[0]);
        assertFalse(screen.text().contains("购买失败")); // a cancel ends quietly
        assertEquals(View.VISIBLE, page.purchaseView.getVisibility());
    }

    @Test
    public void payFromPageWaitsForBookPayModeThenOffersChapters() throws Exception {
        screen = Screen.open("qb://ext/novel/shelf");
        login();
        // the shelf copy of 1002 does not know yet how it is sold: the flow fetches the book info first
        screen.act("host:jsEx_ReqBrowser|payment|{\"bookid\":\"1002\",\"paytype\":1,\"price\":20}|null|null|0");
        Screen.idle(1500);
        View window = topDialog().getWindow().getDecorView();
        assertNotNull(Screen.find(window, "选择章节"));
        assertEquals(6, find(window, EditableRecyclerView.class).getAdapter().getCount());
    }
}
