// Stand-in for the host's DAO of per-book operation resources (BookOpResEntity).
package com.tencent.mtt.browser.db.user;

import com.tencent.mtt.common.dao.AbstractDao;
import com.tencent.mtt.common.dao.DaoDatabase;
import com.tencent.mtt.common.dao.Property;

public class NovelBookOpResBeanDao extends AbstractDao<BookOpResEntity> {
    public static class Properties {
        public static final Property Book_id = new Property("bookId", "bookId");
    }

    public NovelBookOpResBeanDao(DaoDatabase db) {
        super(BookOpResEntity.class, db);
    }
}
