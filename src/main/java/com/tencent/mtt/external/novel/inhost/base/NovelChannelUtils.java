package com.tencent.mtt.external.novel.inhost.base;

import com.tencent.mtt.external.novel.base.ui.NovelPageBase;

/** The channel of a native page (see NovelUrlChannelUtils). */
public class NovelChannelUtils {
    public static String getUrlChannel(NovelPageBase page) {
        return NovelUrlChannelUtils.getChannel(page);
    }
}
