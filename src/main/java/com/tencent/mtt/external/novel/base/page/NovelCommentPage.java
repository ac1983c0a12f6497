package com.tencent.mtt.external.novel.base.page;

import android.content.Context;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.tencent.mtt.external.novel.base.MTT.QuanInfo;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.engine.NovelDataManager;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;

/**
 * A book's comments (page 27): the web page at book_url, else the book's community circle
 * (book_quan_info_url, or the circle known for book_id), else the book's detail page.
 */
public class NovelCommentPage extends NovelWebPage {
    public NovelCommentPage(Context context, FrameLayout.LayoutParams lp, NovelContainerBase container, Bundle params) {
        super(context, lp, container, params);
    }

    @Override
    protected String buildUrl(Bundle params) {
        QuanInfo quan = NovelDataManager.getInstance().getQuanInfo(params.getString("book_id", ""));
        return bundleUrl(params, quan != null ? quan.sQuanUrl : null, "book_url", "book_quan_info_url");
    }

    @Override
    public String getTitle() {
        return ResourceUtils.getString(R.string.novel_comment_title);
    }
}
