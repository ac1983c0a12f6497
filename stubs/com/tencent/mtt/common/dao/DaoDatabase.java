// Stand-in for the host DAO framework's database: one SQLite file in the app's databases dir, its
// tables (one per entity class) and an async session whose operations run in order on one worker.
package com.tencent.mtt.common.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.mtt.ContextHolder;
import com.tencent.mtt.common.dao.async.AsyncDbSession;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DaoDatabase {
    private final String fileName;
    private SQLiteDatabase db;
    private File dbFile;
    private final HashMap<Class<?>, AbstractDao<?>> daos = new HashMap<Class<?>, AbstractDao<?>>();
    private Thread worker;
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            worker = new Thread(r, "dao-" + DaoDatabase.this.fileName);
            worker.setDaemon(true);
            return worker;
        }
    });
    private final AsyncDbSession session = new AsyncDbSession(this);

    public DaoDatabase(String fileName) {
        this.fileName = fileName;
    }

    /** The open database; reopened when the app's databases dir changed (a new process or test). */
    public synchronized SQLiteDatabase getDb() {
        Context ctx = ContextHolder.getAppContext();
        File f = ctx.getDatabasePath(fileName);
        if (db == null || !db.isOpen() || !f.equals(dbFile)) {
            if (db != null && db.isOpen()) db.close();
            f.getParentFile().mkdirs();
            db = SQLiteDatabase.openOrCreateDatabase(f, null);
            dbFile = f;
        }
        return db;
    }

    @SuppressWarnings("unchecked")
    public synchronized <T> AbstractDao<T> dao(Class<T> entityClass) {
        AbstractDao<T> d = (AbstractDao<T>) daos.get(entityClass);
        if (d == null) {
            d = createDao(entityClass);
            daos.put(entityClass, d);
        }
        return d;
    }

    protected <T> AbstractDao<T> createDao(Class<T> entityClass) {
        return new AbstractDao<T>(entityClass, this);
    }

    public AsyncDbSession getAsyncSession() {
        return session;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /** Runs work after every queued operation and waits for it (inline when already on the worker). */
    public <T> T runSync(Callable<T> work) {
        try {
            if (Thread.currentThread() == worker) return work.call();
            return executor.submit(work).get();
        } catch (Exception e) {
            return null;
        }
    }

    /** Every row of an entity's table, after the queued writes; empty on error. */
    public <T> List<T> loadAll(final Class<T> entityClass) {
        List<T> list = runSync(new Callable<List<T>>() {
            @Override
            public List<T> call() throws Exception {
                return dao(entityClass).loadAll();
            }
        });
        return list != null ? list : new java.util.ArrayList<T>();
    }
}
