package com.tencent.mtt.external.novel.base.model;

import com.tencent.mtt.external.novel.base.core.NovelContextBase;

/** The context's store of book records: the data source's shelf list. */
public class BookStore {

    public BookStore(NovelContextBase context) {
    }
}
