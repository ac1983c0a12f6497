package com.tencent.mtt.external.novel.base.model;

import com.tencent.mtt.external.novel.base.core.NovelContextBase;

/** The context makes it on first use (NovelContextImpl.getBookStore); nothing calls a member of it. */
public class BookStore {

    public BookStore(NovelContextBase context) {
    }
}
