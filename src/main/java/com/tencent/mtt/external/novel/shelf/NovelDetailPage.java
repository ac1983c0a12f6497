package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.tencent.mtt.external.novel.base.page.NovelWebPage;

/** A book's detail page (page 26): book_url, else the store's detail address of book_id. */
public class NovelDetailPage extends NovelWebPage {
    public NovelDetailPage(Context context, FrameLayout.LayoutParams lp, NovelContainer container, Bundle params) {
        super(context, lp, container, params);
    }

    @Override
    protected String buildUrl(Bundle params) {
        String url = params.getString("book_url");
        if (TextUtils.isEmpty(url)) {
            url = getNovelContext().urlProvider.getUrl(6) + params.getString("book_id", "");
        }
        return url;
    }

    @Override
    public String getTitle() {
        return "\u4e66\u7c4d\u8be6\u60c5";
    }
}
