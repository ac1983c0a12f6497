// Stand-in for the host DAO framework's async session: each call queues one operation on the
// database's worker (run in call order) and returns it; entities may be given as the entity itself
// or as an object with fields of the same names (e.g. a plug-in model), which is converted.
package com.tencent.mtt.common.dao.async;

import com.tencent.mtt.common.dao.AbstractDao;
import com.tencent.mtt.common.dao.DaoDatabase;
import com.tencent.mtt.common.dao.query.DbQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

public class AsyncDbSession {
    private final DaoDatabase database;

    public AsyncDbSession(DaoDatabase database) {
        this.database = database;
    }

    private <O extends AsyncOperation<Object>> O run(final O op, final Callable<Object> work) {
        database.getExecutor().execute(new Runnable() {
            @Override
            public void run() {
                Object value;
                try {
                    value = work.call();
                } catch (Throwable t) {
                    op.setFailure(t);
                    return;
                }
                op.setResult(value);
            }
        });
        return op;
    }

    private AsyncDbOperation write(Callable<Object> work) {
        return run(new AsyncDbOperation<Object>(), work);
    }

    public AsyncDbOperation insert(final Class<?> entityClass, final Object entityOrList) {
        return write(new Callable<Object>() {
            @Override
            public Object call() {
                AbstractDao<?> dao = database.dao(entityClass);
                if (entityOrList instanceof List) dao.insertAll((List<?>) entityOrList, false);
                else dao.insert(entityOrList, false);
                return entityOrList;
            }
        });
    }

    public AsyncDbOperation insert(Object entity) {
        return insert(entity.getClass(), entity);
    }

    public AsyncDbOperation insertEntity(Object entity) {
        return insert(entity.getClass(), entity);
    }

    public AsyncDbOperation insertOrReplace(final Class<?> entityClass, final Object entityOrList) {
        return write(new Callable<Object>() {
            @Override
            public Object call() {
                AbstractDao<?> dao = database.dao(entityClass);
                if (entityOrList instanceof List) dao.insertAll((List<?>) entityOrList, true);
                else dao.insert(entityOrList, true);
                return entityOrList;
            }
        });
    }

    public AsyncDbOperation update(final Class<?> entityClass, final Object entity) {
        return write(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return database.dao(entityClass).update(entity);
            }
        });
    }

    public AsyncDbOperation update(Object entity) {
        return update(entity.getClass(), entity);
    }

    public AsyncDbOperation deleteEntity(final Object entity) {
        return write(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return database.dao(entity.getClass()).delete(entity);
            }
        });
    }

    public AsyncDbOperation delete(Object entity) {
        return deleteEntity(entity);
    }

    public AsyncDbOperation deleteEntities(final Class<?> entityClass, final List<?> entities) {
        final ArrayList<Object> copy = new ArrayList<Object>(entities);
        return write(new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                AbstractDao<?> dao = database.dao(entityClass);
                int n = 0;
                for (Object e : copy) n += dao.delete(e);
                return n;
            }
        });
    }

    public AsyncDbOperation deleteAll(final Class<?> entityClass) {
        return write(new Callable<Object>() {
            @Override
            public Object call() {
                return database.dao(entityClass).deleteAll();
            }
        });
    }

    /** All rows as an ArrayList of entities. */
    public AsyncQuery loadAll(final Class<?> entityClass) {
        return run(new AsyncQuery<Object>(), new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return database.dao(entityClass).loadAll();
            }
        });
    }

    /** The query's rows as an ArrayList of entities. */
    public AsyncQuery query(final DbQuery query) {
        return run(new AsyncQuery<Object>(), new Callable<Object>() {
            @Override
            public Object call() throws Exception {
                return query.list();
            }
        });
    }

    /** The number of rows (a Long). */
    public AsyncQuery count(final Class<?> entityClass) {
        return run(new AsyncQuery<Object>(), new Callable<Object>() {
            @Override
            public Object call() {
                return database.dao(entityClass).count();
            }
        });
    }
}
