package com.tencent.mtt.external.novel.base.page;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.FrameLayout;

import com.tencent.mtt.external.novel.base.MTT.QuanInfo;
import com.tencent.mtt.external.novel.base.ui.NovelContainerBase;
import com.tencent.mtt.external.novel.engine.NovelDataManager;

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
        String url = params.getString("book_url");
        if (TextUtils.isEmpty(url)) {
            url = params.getString("book_quan_info_url");
        }
        String bookId = params.getString("book_id", "");
        if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(bookId)) {
            QuanInfo quan = NovelDataManager.getInstance().getQuanInfo(bookId);
            url = quan != null && !TextUtils.isEmpty(quan.sQuanUrl) ? quan.sQuanUrl
                    : getNovelContext().urlProvider.getUrl(6) + bookId;
        }
        return url;
    }

    @Override
    public String getTitle() {
        return "\u8bc4\u8bba";
    }
}
