// Stand-in for the host browser's public (not per-user) database.
package com.tencent.mtt.browser.db;

import com.tencent.mtt.common.dao.DaoDatabase;

import java.util.List;

public class DbManager extends DaoDatabase {
    private static DbManager sInstance;

    private DbManager() {
        super("public.db");
    }

    public static synchronized DbManager getInstance() {
        if (sInstance == null) sInstance = new DbManager();
        return sInstance;
    }

    /** Every row of an entity's table, after the queued writes. */
    public <T> List<T> queryAll(Class<T> entityClass) {
        return loadAll(entityClass);
    }
}
