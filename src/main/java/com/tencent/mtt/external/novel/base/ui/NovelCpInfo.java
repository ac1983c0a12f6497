package com.tencent.mtt.external.novel.base.ui;

import com.tencent.mtt.external.novel.base.core.NovelPayContext;

/** A content partner's entry into the plug-in: the shelf address of its books. */
public class NovelCpInfo {
    /** The partner library whose books have a shelf of their own. */
    public static final int CP_TXWX = 18001;

    public final int cpId;
    public final String url;

    NovelCpInfo(int cpId, String url) {
        this.cpId = cpId;
        this.url = url;
    }

    public static NovelCpInfo getCpInfo(NovelPayContext novelContext, int cpId) {
        return new NovelCpInfo(cpId, cpId == CP_TXWX ? "qb://ext/novel/txwx/shelf" : "qb://ext/novel/shelf");
    }
}
