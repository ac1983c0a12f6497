package com.tencent.mtt.external.novel.base.page;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;

/**
 * The web page a reader link opens (page 32): book_content_ad_link (or book_url), else the first
 * chapters of book_id on its store detail page.
 */
public class NovelFirstChaptersPage extends NovelWebPage {
    public NovelFirstChaptersPage(Context context, FrameLayout.LayoutParams lp, NovelContainerBase container, Bundle params) {
        super(context, lp, container, params);
    }

    @Override
    protected String buildUrl(Bundle params) {
        String url = params.getString("book_content_ad_link");
        if (TextUtils.isEmpty(url)) {
            url = params.getString("book_url");
        }
        if (TextUtils.isEmpty(url)) {
            url = getNovelContext().urlProvider.getUrl(6) + params.getString("book_id", "");
        }
        return url;
    }

    @Override
    public String getTitle() {
        return "\u514d\u8d39\u8bd5\u8bfb";
    }
}
