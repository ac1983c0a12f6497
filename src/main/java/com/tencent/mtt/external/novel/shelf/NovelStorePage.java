package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.tencent.mtt.base.utils.UrlParseUtils;
import com.tencent.mtt.external.novel.base.page.NovelWebPage;

import org.json.JSONObject;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;

/**
 * The book store (page 23): the web store at book_url, which is a store web address or a
 * qb://ext/novel/store URL whose url= argument is the address (the store home without one).
 */
public class NovelStorePage extends NovelWebPage {
    public NovelStorePage(Context context, FrameLayout.LayoutParams lp, NovelContainer container, Bundle params) {
        super(context, lp, container, params);
    }

    @Override
    protected String buildUrl(Bundle params) {
        String url = UrlParseUtils.parseAssociatedUrl(params.getString("book_url"), null);
        if (TextUtils.isEmpty(url) || url.startsWith("qb://")) {
            url = getNovelContext().urlProvider.getUrl(1);
        }
        return url;
    }

    /** Hands the text of chapter serialid to the store page's script (onNovelContent(serialid, text)). */
    public void applyContent(String txt, int serialid) {
        if (txt == null) {
            return;
        }
        webView.loadUrl("javascript:(window.onNovelContent&&window.onNovelContent(" + serialid + ","
                + JSONObject.quote(txt) + "))");
    }

    @Override
    public String getTitle() {
        return ResourceUtils.getString(R.string.novel_store_title);
    }
}
