// Stand-in for the host browser's per-user database and its novel DAOs.
package com.tencent.mtt.browser.db.user;

import com.tencent.mtt.common.dao.DaoDatabase;

public class UserDatabase extends DaoDatabase {
    public UserDatabase(String fileName) {
        super(fileName);
    }

    public NovelReadActionBeanDao getReadActionDao() {
        return (NovelReadActionBeanDao) dao(UserReadAction.class);
    }

    public NovelBookOpResBeanDao getBookOpResDao() {
        return (NovelBookOpResBeanDao) dao(BookOpResEntity.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected <T> com.tencent.mtt.common.dao.AbstractDao<T> createDao(Class<T> entityClass) {
        if (entityClass == UserReadAction.class) return (com.tencent.mtt.common.dao.AbstractDao<T>) new NovelReadActionBeanDao(this);
        if (entityClass == BookOpResEntity.class) return (com.tencent.mtt.common.dao.AbstractDao<T>) new NovelBookOpResBeanDao(this);
        if (entityClass == NovelInfoEntity.class) return (com.tencent.mtt.common.dao.AbstractDao<T>) new NovelInfoBeanDao(this);
        return super.createDao(entityClass);
    }
}
