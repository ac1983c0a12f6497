package com.tencent.mtt.external.novel;

import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.tencent.mtt.external.novel.base.data.NovelMessage;
import com.tencent.mtt.external.novel.base.data.NovelPayListener;
import com.tencent.mtt.external.novel.base.outhost.NovelActivityBase;
import com.tencent.mtt.external.novel.base.ui.NovelPageContainer;
import com.tencent.mtt.external.novel.engine.NovelDataManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The person center (web) with its login prompt, and the settings page's sync switch. */
@RunWith(RobolectricTestRunner.class)
public class PersonCenterTest {
    private static final String SYNC = "\u540c\u6b65\u4e66\u67b6\u5230\u817e\u8baf\u6587\u5b66";
    private Screen screen;

    private View view(int id) {
        return screen.activity.getWindow().getDecorView().findViewById(id);
    }

    private static CompoundButton switchOf(View v) {
        if (v instanceof CompoundButton) {
            return (CompoundButton) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            CompoundButton b = switchOf(((ViewGroup) v).getChildAt(i));
            if (b != null) {
                return b;
            }
        }
        return null;
    }

    private void openSettings() {
        view(2).performClick();  // the person center's right title button
        Screen.idle(300);
        assertTrue(screen.text().contains(SYNC));
    }

    /** The cp ids of the shelf request the host's requestNovelShelfData(0) sends. */
    private Integer[] shelfSyncCpIds() throws Exception {
        final ArrayList<Integer[]> seen = new ArrayList<Integer[]>();
        NovelPayListener l = new NovelPayListener() {
            @Override
            public void onChapterUiEvent(NovelMessage msg) {
                if (msg.type == 1) {
                    seen.add(msg.cpIds);
                }
            }
        };
        NovelDataManager.getInstance().addListener(l);
        screen.callHost(new String[] {"requestNovelShelfData", "0"});
        for (long end = System.currentTimeMillis() + 10000; seen.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);  // the shelf actions are read off the main thread
            Screen.idle(100);
        }
        NovelDataManager.getInstance().removeListener(l);
        return seen.get(seen.size() - 1);
    }

    /** Signed out: the page shows its web address and a login prompt that opens the login window; the switch is locked. */
    @Test
    public void signedOutPersonCenterPromptsLogin() throws Exception {
        screen = Screen.open("qb://ext/novel/personalcenter");
        NovelPageContainer page = (NovelPageContainer) ((NovelActivityBase) screen.activity).mContainer.getCurrentPage();
        assertTrue(screen.text().contains("\u4e2a\u4eba\u4e2d\u5fc3"));
        assertEquals("http://novel.example/personal_center", page.getPageUrl());
        screen.run("click:\u70b9\u51fb\u767b\u5f55");
        assertNotNull(Screen.find(PayTest.topDialog().getWindow().getDecorView(), "登录")); // the sign-in window
        ShadowDialog.getLatestDialog().onBackPressed();
        assertNull(PayTest.topDialog());
        assertTrue(view(105).isShown());

        openSettings();
        View item = view(107);
        assertFalse(item.isEnabled());
        item.performClick();
        assertFalse(switchOf(item).isChecked());
        screen.run("click:\u8fd4\u56de");
        assertTrue(screen.text().contains("\u4e2a\u4eba\u4e2d\u5fc3"));
        screen.run("click:\u8fd4\u56de");
        assertTrue(screen.activity.isFinishing());
    }

    /** A QQ login unlocks the switch; its value persists, a new settings page and the shelf sync read it back. */
    @Test
    public void syncSwitchPersistsAndDrivesShelfSync() throws Exception {
        screen = Screen.open("qb://ext/novel/personalcenter");
        openSettings();
        PayTest.login();
        View item = view(107);
        assertTrue(item.isEnabled());
        assertTrue(switchOf(item).isChecked());
        assertEquals(Arrays.asList(0, 18001), Arrays.asList(shelfSyncCpIds()));

        item.performClick();
        assertFalse(switchOf(item).isChecked());
        screen.run("click:\u8fd4\u56de");
        assertFalse(view(105).isShown());  // the login prompt is gone once signed in
        openSettings();
        assertFalse(switchOf(view(107)).isChecked());
        assertEquals(Arrays.asList(0), Arrays.asList(shelfSyncCpIds()));
    }
}
