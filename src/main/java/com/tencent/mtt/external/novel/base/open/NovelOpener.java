package com.tencent.mtt.external.novel.base.open;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mtt.external.novel.base.ui.NovelWindow;

/** Opens a suggestion's target: a web address in the web page, otherwise a book (extra = its chapter) in the reader. */
public class NovelOpener {
    public static void open(String target, String extra, NovelWindow window, Bundle data) {
        if (window == null || TextUtils.isEmpty(target)) {
            return;
        }
        Bundle params = data != null ? new Bundle(data) : new Bundle();
        if (target.startsWith("http://") || target.startsWith("https://")) {
            params.putString("book_content_ad_link", target);
            window.openPage(32, params, true);
            return;
        }
        params.putString("book_id", target);
        if (!TextUtils.isEmpty(extra) && TextUtils.isDigitsOnly(extra)) {
            params.putInt("book_serial_id", Integer.parseInt(extra));
        }
        window.openPage(21, params, true);
    }
}
