/*
 * Ranking page built on NovelSuperStorePage. Without book_url, buildUrl asks the url provider for
 * entry 3 instead of 1. The title comes from its own string.
 */
package com.tencent.mtt.external.novel.shelf;

import android.content.Context;
import android.os.Bundle;
import com.tencent.mtt.base.res.ResourceUtils;
import com.tencent.mtt.external.R;

/** The store's rankings (page 33): book_url, else the store's rank address. */
public class NovelSuperRankPage extends NovelSuperStorePage {
    public NovelSuperRankPage(Context context, NovelContainer container, Bundle params, Object bindData) {
        super(context, container, params, bindData);
    }

    @Override
    protected int urlIndex() {
        return 3;
    }

    @Override
    public String getTitle() {
        return ResourceUtils.getString(R.string.novel_super_rank_title);
    }
}
