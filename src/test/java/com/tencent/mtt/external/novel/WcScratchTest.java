package com.tencent.mtt.external.novel;

import android.view.View;
import android.view.ViewGroup;

import com.tencent.mtt.external.novel.shelf.ContentPageBase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WcScratchTest {
    static ContentPageBase page(View v) {
        if (v instanceof ContentPageBase) return (ContentPageBase) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            ContentPageBase p = page(((ViewGroup) v).getChildAt(i));
            if (p != null) return p;
        }
        return null;
    }

    @Test
    public void scratch() throws Exception {
        Screen s = Screen.open("qb://ext/novel/shelf");
        s.act("click:\u5c71\u6d77\u884c\u8bb0");
        Screen.idle(2000);
        final ContentPageBase pg = page(s.activity.getWindow().getDecorView());
        System.out.println("WC before tap " + pg.bookInfo.curSerialId);
        s.act("tap:160,240");
        System.out.println("WC after tap " + pg.bookInfo.curSerialId);
        s.dump();
        s.act("click:语音朗读");
        System.out.println("WC after tts " + pg.bookInfo.curSerialId);
        for (int i = 0; i < 3; i++) {
            ContentPageBase p = page(s.activity.getWindow().getDecorView());
            System.out.println("WC t=" + i * 100 + " " + (p == null ? null : p.bookInfo.curSerialId + "/" + p.bookInfo.readSerialId));
            Screen.idle(100);
        }
    }
}
