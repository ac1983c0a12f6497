// Stand-in for the host's DAO of reading-session rows (UserReadAction).
package com.tencent.mtt.browser.db.user;

import com.tencent.mtt.common.dao.AbstractDao;
import com.tencent.mtt.common.dao.DaoDatabase;
import com.tencent.mtt.common.dao.Property;

public class NovelReadActionBeanDao extends AbstractDao<UserReadAction> {
    public static class Properties {
        public static final Property Novel_read_action_id = new Property("id", "id");
    }

    public NovelReadActionBeanDao(DaoDatabase db) {
        super(UserReadAction.class, db);
    }
}
