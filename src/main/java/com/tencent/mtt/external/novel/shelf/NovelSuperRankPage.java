package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mtt.external.novel.base.page.NovelWebPage;

/** The store's rankings (page 33): book_url, else the store's rank address. */
public class NovelSuperRankPage extends NovelWebPage {
    public NovelSuperRankPage(Context context, NovelContainer container, Bundle params, Object bindData) {
        super(context, null, container, params);
        this.bindData = bindData;
    }

    @Override
    protected String buildUrl(Bundle params) {
        String url = params.getString("book_url");
        return TextUtils.isEmpty(url) ? getNovelContext().urlProvider.getUrl(3) : url;
    }

    @Override
    public String getTitle() {
        return "\u6392\u884c\u699c";
    }

    @Override
    public String getPageName() {
        return "NovelSuperRankPage";
    }
}
