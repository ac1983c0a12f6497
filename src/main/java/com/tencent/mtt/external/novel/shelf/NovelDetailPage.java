/*
 * A book's detail page as a web page: its address comes from the page parameters through the base
 * class's URL helper, and its title is a fixed string resource.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tencent.mtt.external.novel.base.page.NovelWebPage;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;

/** A book's detail page (page 26): book_url, else the store's detail address of book_id. */
public class NovelDetailPage extends NovelWebPage {
    public NovelDetailPage(Context context, FrameLayout.LayoutParams lp, NovelContainer container, Bundle params) {
        super(context, lp, container, params);
    }

    @Override
    protected String buildUrl(Bundle params) {
        return bundleUrl(params, null, "book_url");
    }

    @Override
    public String getTitle() {
        // The title stays this resource string whatever address is loaded.
        return ResourceUtils.getString(R.string.novel_detail_title);
    }
}
