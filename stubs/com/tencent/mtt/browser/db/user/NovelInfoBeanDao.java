// Stand-in for the host's DAO of shelf books (NovelInfoEntity; the same columns as tb_bookinfo).
package com.tencent.mtt.browser.db.user;

import com.tencent.mtt.common.dao.AbstractDao;
import com.tencent.mtt.common.dao.DaoDatabase;
import com.tencent.mtt.common.dao.Property;

public class NovelInfoBeanDao extends AbstractDao<NovelInfoEntity> {
    public static class Properties {
        public static final Property Bookid = new Property("bookId", "bookId");
        public static final Property Novel_import_src_cp_id = new Property("importSrcCpId", "importSrcCpId");
    }

    public NovelInfoBeanDao(DaoDatabase db) {
        super(NovelInfoEntity.class, db);
    }
}
