package com.tencent.mtt.external.novel.inhost.base;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mtt.external.novel.base.ui.NovelPage;

/** The channel ("ch") a page was opened with, for statistics and follow-up URLs. */
public class NovelUrlChannelUtils {
    public static String getChannel(NovelPage page) {
        if (page == null) return null;
        Bundle extra = page.getExtraData();
        String ch = extra != null ? extra.getString("book_url_channel") : null;
        return !TextUtils.isEmpty(ch) ? ch : getChannelFromUrl(page.getPageUrl());
    }

    /** The URL's "ch" parameter, or null. */
    public static String getChannelFromUrl(String url) {
        String ch = NovelUrlUtils.parseParams(url).getString("ch");
        return TextUtils.isEmpty(ch) ? null : ch;
    }
}
