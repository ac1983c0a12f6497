package com.tencent.mtt.external.novel;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Bundle;

import com.tencent.mtt.external.novel.engine.NovelSnapshotManager;
import com.tencent.mtt.external.novel.outhost.NovelInterfaceImpl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultiWindowTest {
    static void save(Bitmap b, String p) throws Exception {
        try (FileOutputStream o = new FileOutputStream(p)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    @Test
    public void readerWindowIsMappedSnapshottedAndSwitched() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf").run("click:山海行记;wait:2000");
        NovelInterfaceImpl host = NovelInterfaceImpl.getInstance();
        System.out.println(host.getWindowToNovelID() + " " + host.getWindowToNovelTitle());
        Bitmap bmp = Bitmap.createBitmap(240, 400, Bitmap.Config.ARGB_8888);
        host.snapShotNovelWindow(1, bmp, false, 240, 400);
        save(bmp, "/tmp/wdt/snap.png");
        Rect r = new Rect();
        host.getTitleBarSnapshot(null, r, 1);
        System.out.println("title rect " + r);
        Bitmap tb = Bitmap.createBitmap(Math.max(1, r.width()), Math.max(1, r.height()), Bitmap.Config.ARGB_8888);
        host.getTitleBarSnapshot(tb, r, 1);
        save(tb, "/tmp/wdt/title.png");
        com.tencent.mtt.external.novel.shelf.ContentTitleBar bar = new com.tencent.mtt.external.novel.shelf.ContentTitleBar(com.tencent.mtt.ContextHolder.getAppContext(), true);
        bar.updateTitle(0, "1001", "山海行记", 1);
        System.out.println("TB text=[" + bar.titleView.textView.getText() + "] color=" + Integer.toHexString(bar.titleView.textView.getCurrentTextColor()) + " size=" + bar.titleView.textView.getTextSize() + " vis=" + bar.titleView.getVisibility());
        bar.measure(android.view.View.MeasureSpec.makeMeasureSpec(320, 1 << 30), android.view.View.MeasureSpec.makeMeasureSpec(48, 1 << 30));
        bar.layout(0, 0, 320, 48);
        System.out.println("TB geom " + bar.titleView.getLeft() + "," + bar.titleView.getWidth() + " tv " + bar.titleView.textView.getLeft() + "," + bar.titleView.textView.getWidth() + "x" + bar.titleView.textView.getHeight() + " left " + bar.leftButton.getWidth());
        Bitmap bb = Bitmap.createBitmap(320, 48, Bitmap.Config.ARGB_8888);
        bar.draw(new android.graphics.Canvas(bb));
        save(bb, "/tmp/wdt/bar2.png");
        Bitmap bb3 = Bitmap.createBitmap(121, 26, Bitmap.Config.ARGB_8888);
        bar.titleView.textView.draw(new android.graphics.Canvas(bb3));
        save(bb3, "/tmp/wdt/bar3.png");
        bar.titleView.textView.setText("ABC 第1章");
        bar.titleView.textView.measure(android.view.View.MeasureSpec.makeMeasureSpec(121, 1 << 30), android.view.View.MeasureSpec.makeMeasureSpec(26, 1 << 30));
        bar.titleView.textView.layout(0, 0, 121, 26);
        Bitmap bb4 = Bitmap.createBitmap(121, 26, Bitmap.Config.ARGB_8888);
        bar.titleView.textView.draw(new android.graphics.Canvas(bb4));
        save(bb4, "/tmp/wdt/bar4.png");
        System.out.println("TB alpha " + bar.titleView.textView.getAlpha() + " paint " + bar.titleView.textView.getPaint().getAlpha()+ " enabled " + bar.titleView.textView.isEnabled() + " state " + java.util.Arrays.toString(bar.titleView.textView.getDrawableState()) + " cl " + bar.titleView.textView.getTextColors());
        for (int k = 0; k < 4; k++) {
            android.widget.TextView t = new android.widget.TextView(com.tencent.mtt.ContextHolder.getAppContext());
            t.setText("ABC 第1章");
            t.setTextColor(0xff000000);
            if ((k & 1) != 0) t.setSingleLine(true);
            if ((k & 2) != 0) t.setGravity(android.view.Gravity.CENTER);
            t.measure(android.view.View.MeasureSpec.makeMeasureSpec(121, 1 << 30), android.view.View.MeasureSpec.makeMeasureSpec(26, 1 << 30));
            t.layout(0, 0, 121, 26);
            Bitmap b5 = Bitmap.createBitmap(121, 26, Bitmap.Config.ARGB_8888);
            t.draw(new android.graphics.Canvas(b5));
            int n = 0;
            for (int x = 0; x < 121; x++) for (int y = 0; y < 26; y++) if (b5.getPixel(x, y) != 0) n++;
            System.out.println("TB k=" + k + " pixels " + n);
        }
        System.out.println("TB scroll " + bar.titleView.textView.getScrollX() + " layout " + bar.titleView.textView.getLayout());
        Rect r2 = new Rect();
        host.getToolbarSnapshot(null, r2, 1);
        System.out.println("toolbar rect " + r2);
        Bitmap tb2 = Bitmap.createBitmap(Math.max(1, r2.width()), Math.max(1, r2.height()), Bitmap.Config.ARGB_8888);
        host.getToolbarSnapshot(tb2, r2, 1);
        save(tb2, "/tmp/wdt/toolbar.png");
        Bundle b = NovelSnapshotManager.getInstance().windowBundles.get(1);
        System.out.println("bundle " + b);
        s.run("back;wait:500;dump");
        System.out.println("switch " + host.switchToNovel(1));
        s.run("wait:1000;dump");
    }
}
