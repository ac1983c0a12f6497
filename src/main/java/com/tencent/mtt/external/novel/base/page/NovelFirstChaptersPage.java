package com.tencent.mtt.external.novel.base.page;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;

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
        return bundleUrl(params, null, "book_content_ad_link", "book_url");
    }

    @Override
    public String getTitle() {
        return ResourceUtils.getString(R.string.novel_first_chapters_title);
    }
}
