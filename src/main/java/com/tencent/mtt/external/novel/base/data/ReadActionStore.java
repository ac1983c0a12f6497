package com.tencent.mtt.external.novel.base.data;

import com.tencent.mtt.browser.db.DatabaseManager;
import com.tencent.mtt.browser.db.user.NovelShelfActionBean;
import com.tencent.mtt.browser.db.user.UserDatabase;
import com.tencent.mtt.browser.db.user.UserReadAction;
import com.tencent.mtt.common.dao.async.AsyncDbOperation;
import com.tencent.mtt.common.dao.async.AsyncDbSession;
import com.tencent.mtt.common.dao.async.AsyncQuery;
import com.tencent.mtt.external.novel.base.model.ReadActionRecord;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The plug-in's user-database store (shelf books, reading sessions, shelf changes). Writes are
 * queued on the database's async session in call order; loads wait for the queued writes. The subclass supplies the entity classes and queries.
 */
public abstract class ReadActionStore {

    protected UserDatabase db() {
        return DatabaseManager.getUserDatabase();
    }

    protected AsyncDbSession session() {
        return db().getAsyncSession();
    }

    // ---- hooks ----
    /** SQL WHERE selecting one shelf book (also valid for tb_bookinfo). */
    public abstract String buildInfoWhereClause(NovelInfo info);

    protected abstract AsyncDbOperation queryReadActions(UserDatabase db);

    protected abstract Class<?> getReadActionEntityClass();

    protected abstract Class<?> getInfoEntityClass();

    protected abstract ArrayList<NovelInfo> queryInfos(UserDatabase db, ArrayList<NovelInfo> list);

    protected abstract void insertReadAction(AsyncDbSession session, ReadActionRecord record);

    protected abstract void replaceInfo(AsyncDbSession session, NovelInfo info);

    protected abstract void updateInfo(AsyncDbSession session, NovelInfo info);

    // ---- shelf books ----
    public ArrayList<NovelInfo> loadNovels() {
        return queryInfos(db(), new ArrayList<NovelInfo>());
    }

    public void saveNovel(NovelInfo info) {
        replaceInfo(session(), info);
    }

    public void updateNovel(NovelInfo info) {
        updateInfo(session(), info);
    }

    public void deleteNovels(List<NovelInfo> list) {
        session().deleteEntities(getInfoEntityClass(), list);
    }

    // ---- shelf changes not yet synced ----
    public void addShelfAction(String bookId, int action, int shelfCpId) {
        NovelShelfActionBean b = new NovelShelfActionBean();
        b.bookId = bookId;
        b.action = action;
        b.shelfCpId = shelfCpId;
        b.time = System.currentTimeMillis();
        session().insert(NovelShelfActionBean.class, b);
    }

    /** The pending shelf changes (an ArrayList of NovelShelfActionBean). */
    public AsyncQuery queryShelfActions() {
        return session().loadAll(NovelShelfActionBean.class);
    }

    /** After a shelf sync the pending changes have reached the server. */
    public void cleanupShelf() {
        session().deleteAll(NovelShelfActionBean.class);
    }

    // ---- reading sessions ----
    public void insertReadAction(ReadActionRecord record) {
        insertReadAction(session(), record);
    }

    /** The number of stored sessions (a Long). */
    public AsyncQuery queryReadActionCount() {
        return session().count(getReadActionEntityClass());
    }

    /** The earliest stored session (the subclass's one-row query), as an ArrayList of UserReadAction. */
    public AsyncDbOperation queryEarliestReadActions() {
        return queryReadActions(db());
    }

    /** Every stored session, as an ArrayList of UserReadAction. */
    public AsyncQuery queryReadActions() {
        return session().loadAll(getReadActionEntityClass());
    }

    public void deleteReadAction(UserReadAction action) {
        session().deleteEntity(action);
    }

    public void clearReadActions() {
        session().deleteAll(getReadActionEntityClass());
    }

}
