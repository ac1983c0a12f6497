package com.tencent.mtt.external.novel;

import com.tencent.mtt.external.novel.base.outhost.NovelActivityBase;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WeScratchTest {
    @Test
    public void urls() throws Exception {
        String[] urls = System.getProperty("we.urls", "qb://ext/novel/shelf").split(" ");
        Screen s = null;
        for (String u : urls) {
            if (s == null) {
                s = Screen.open(u);
            } else {
                s.act("open:" + u);
            }
            Screen.idle(1500);
            NovelContainerBase c = ((NovelActivityBase) s.activity).mContainer;
            System.out.println("### " + u + " -> page=" + (c.getCurrentPage() == null ? null : c.getCurrentPage().getClass().getSimpleName())
                + " pages=" + c.pageList.size() + " url=" + c.getUrl());
            System.out.println(s.text());
            System.out.println("win129=" + com.tencent.mtt.base.functionwindow.FunctionWindowManager.getInstance().isWindowOpen(129));
        }
        if (System.getProperty("we.do") != null) {
            s.run(System.getProperty("we.do"));
        }
        bounds(s.activity.getWindow().getDecorView(), "");
    }

    static void bounds(android.view.View v, String ind) {
        int[] xy = new int[2];
        v.getLocationInWindow(xy);
        String t = v instanceof android.widget.TextView ? ((android.widget.TextView) v).getText().toString() : "";
        System.out.println(ind + v.getClass().getSimpleName() + " " + xy[0] + "," + xy[1] + " " + v.getWidth() + "x" + v.getHeight() + " " + t.replace('\n', ' '));
        if (v instanceof android.view.ViewGroup && ind.length() < 40) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) bounds(((android.view.ViewGroup) v).getChildAt(i), ind + " ");
        }
    }
}
