/*
 * Web store page whose address is book_url, taken as given; when book_url is missing or empty it
 * is the url provider's entry for urlIndex(). Subclasses change only that index and the title.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mtt.external.novel.base.page.NovelWebPage;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;

/** The store home (page 31): book_url, else the store's home address. */
public class NovelSuperStorePage extends NovelWebPage {
    public NovelSuperStorePage(Context context, NovelContainer container, Bundle params, Object bindData) {
        // Passes null layout params and keeps bindData on the page.
        super(context, null, container, params);
        this.bindData = bindData;
    }

    @Override
    protected String buildUrl(Bundle params) {
        String url = params.getString("book_url");
        // TextUtils.isEmpty treats null and an empty string alike, so either one falls back to the
        // provider.
        return TextUtils.isEmpty(url) ? getNovelContext().urlProvider.getUrl(urlIndex()) : url;
    }

    /** The store address used without book_url. */
    protected int urlIndex() {
        return 1;
    }

    @Override
    public String getTitle() {
        return ResourceUtils.getString(R.string.novel_store_title);
    }
}
