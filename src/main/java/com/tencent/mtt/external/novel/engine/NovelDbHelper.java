/*
 * Gives ReadActionStore concrete storage in the user database, mapping each novel model type to
 * its entity class. Loads go through loadAll and are converted at once, while writes are queued on
 * the async session. Public methods manage per-book operation rows (BookOpRes): delete, save,
 * query by book id and prune rows whose book id is not listed. The two asynchronous methods report
 * through ResultSubscriber callbacks. BeanConverter turns NovelBook models into NovelBookEntity
 * beans and sends other lists to EntityListConverter.
 */
package com.tencent.mtt.external.novel.engine;

import com.tencent.common.imagecache.core.source.ResultSource;
import com.tencent.common.imagecache.core.source.ResultSubscriber;
import com.tencent.common.imagecache.core.source.SimpleResultSource;
import com.tencent.common.utils.LogUtils;
import com.tencent.mtt.browser.db.DatabaseManager;
import com.tencent.mtt.browser.db.user.BookOpResEntity;
import com.tencent.mtt.browser.db.user.NovelBookEntity;
import com.tencent.mtt.browser.db.user.NovelBookOpResBeanDao;
import com.tencent.mtt.browser.db.user.NovelEntryEntity;
import com.tencent.mtt.browser.db.user.NovelInfoBeanDao;
import com.tencent.mtt.browser.db.user.NovelInfoEntity;
import com.tencent.mtt.browser.db.user.NovelReadActionBeanDao;
import com.tencent.mtt.browser.db.user.NovelRecordEntity;
import com.tencent.mtt.browser.db.user.UserDatabase;
import com.tencent.mtt.browser.db.user.UserReadAction;
import com.tencent.mtt.common.dao.async.AsyncDbOperation;
import com.tencent.mtt.common.dao.async.AsyncDbSession;
import com.tencent.mtt.common.dao.query.DbQuery;
import com.tencent.mtt.external.novel.base.data.EntityListConverter;
import com.tencent.mtt.external.novel.base.data.ReadActionStore;
import com.tencent.mtt.external.novel.base.model.BookOpRes;
import com.tencent.mtt.external.novel.base.model.NovelBook;
import com.tencent.mtt.external.novel.base.model.NovelEntry;
import com.tencent.mtt.external.novel.base.model.NovelRecord;
import com.tencent.mtt.external.novel.base.model.ReadActionRecord;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class NovelDbHelper extends ReadActionStore {

  /**
   * toBean copies each field one to one, except flag, which is stored as 1 for true and 0 for
   * false.
   */
  public static class BeanConverter {
    public static NovelBookEntity toBean(NovelBook entity) {
      NovelBookEntity ret = new NovelBookEntity();
      ret.id = entity.id;
      ret.bookId = entity.bookId;
      ret.name = entity.name;
      ret.value = entity.value;
      ret.type = entity.type;
      ret.state = entity.state;
      ret.extra = entity.extra;
      ret.flag = entity.flag ? 1 : 0;
      ret.count = entity.count;
      ret.size = entity.size;
      ret.time = entity.time;
      ret.order = entity.order;
      ret.data = entity.data;
      return ret;
    }

    @SuppressWarnings("unchecked")
    public static <Lhs, Rhs> ArrayList<Lhs> convertList(List<Rhs> src, ArrayList<Lhs> dst) {
      if (dst == null)
        dst = new ArrayList<Lhs>();

      if (!src.isEmpty()) {
        if (src.get(0).getClass().equals(NovelBook.class)) {
          List<NovelBook> entities = (List<NovelBook>) src;
          for (NovelBook book : entities) {
            dst.add((Lhs) toBean(book));
          }
        } else {
          dst = EntityListConverter.convert(src, dst);
        }
      }

      return dst;
    }
  }

  /**
   * Orders by read-action id, limits the result to one row, and returns the pending async
   * operation for the caller to subscribe to.
   */
  protected AsyncDbOperation queryReadActions(UserDatabase db) {
    DbQuery query = db.getReadActionDao().queryBuilder()
        .orderBy(NovelReadActionBeanDao.Properties.Novel_read_action_id)
        .limit(1)
        .build();
    return db.getAsyncSession().query(query);
  }

  protected AsyncDbOperation insertInfo(AsyncDbSession session,
                                      NovelInfo info) {
    return session.insert(NovelInfoEntity.class, info);
  }

  @Override
  public String buildInfoWhereClause(NovelInfo item) {
    // Single quotes in bookId are doubled to keep the literal intact, so a'b becomes 'a''b'.
    // importSrcCpId is appended without quotes.
    return NovelInfoBeanDao.Properties.Bookid.columnName + "='" + String.valueOf(item.bookId).replace("'", "''") + "' AND " +
        NovelInfoBeanDao.Properties.Novel_import_src_cp_id.columnName + "=" + item.importSrcCpId;
  }

  protected Class<?> getReadActionEntityClass() {
    return UserReadAction.class;
  }

  protected Class<?> getInfoEntityClass() {
    return NovelInfoEntity.class;
  }

  /**
   * Loads every info row at once and converts it into list, or into a new list when list is null.
   */
  protected ArrayList<NovelInfo> queryInfos(UserDatabase db, ArrayList<NovelInfo> list) {
    return BeanConverter.convertList(db.loadAll(NovelInfoEntity.class), list);
  }

  protected void clearInfoTable(AsyncDbSession session) {
    session.deleteAll(NovelInfoEntity.class);
  }

  protected void replaceRecord(AsyncDbSession session, NovelRecord record) {
    session.insertOrReplace(NovelRecordEntity.class, record);
  }

  protected void insertEntry(AsyncDbSession session, NovelEntry entry) {
    session.insert(NovelEntryEntity.class, entry);
  }

  protected void insertReadAction(AsyncDbSession session, ReadActionRecord record) {
    session.insert(UserReadAction.class, record);
  }

  /**
   * Queues a delete of the whole table followed by an insert of a copy of the given list, so the
   * table holds just those items once both have run.
   */
  protected void replaceInfoList(AsyncDbSession session, List<NovelInfo> novelinfolist) {
    session.deleteAll(NovelInfoEntity.class);
    ArrayList<NovelInfo> list = new ArrayList<NovelInfo>();
    list.addAll(novelinfolist);
    session.insert(NovelInfoEntity.class, list);
  }

  /**
   * Converts the model to a bean first; the session is only given the bean.
   */
  protected void removeEntity(AsyncDbSession session, NovelBook entity) {
    session.deleteEntity(BeanConverter.toBean(entity));
  }

  public void deleteBook(BookOpRes book) {
    UserDatabase db = DatabaseManager.getUserDatabase();
    db.getAsyncSession().deleteEntity(book.toEntity());
  }

  /**
   * Converts every item, then skips the database call entirely when there was nothing to delete.
   */
  public void deleteBooks(Iterable<BookOpRes> bookIterable) {
    ArrayList<BookOpResEntity> beanList = new ArrayList<BookOpResEntity>();
    for (BookOpRes book : bookIterable) {
      beanList.add(book.toEntity());
    }
    if (!beanList.isEmpty()) {
      UserDatabase db = DatabaseManager.getUserDatabase();
      db.getAsyncSession().deleteEntities(BookOpResEntity.class, beanList);
    }
  }

  /**
   * Selects rows whose Book_id equals bookId asynchronously. On success, the callback gets the
   * non-null rows as BookOpRes, or an empty list when the result is null. On failure, it still
   * gets an empty list, through onFailure.
   */
  public void queryBookOps(final String bookId, final ResultSubscriber<ArrayList<BookOpRes>> callback) {
    final UserDatabase db = DatabaseManager.getUserDatabase();

    final DbQuery query = db.getBookOpResDao().queryBuilder()
        .where(
            NovelBookOpResBeanDao.Properties.Book_id.equalTo(bookId)
        )
        .build();

    db.getAsyncSession().query(query).subscribe(new ResultSubscriber<ArrayList<BookOpResEntity>>() {
      protected void handleResult(ResultSource<ArrayList<BookOpResEntity>> result) {
        ArrayList<BookOpRes> books = new ArrayList<BookOpRes>();
        if (result.getResult() != null) {
          for (BookOpResEntity bookBean : result.getResult()) {
            if (bookBean != null) {
              books.add(new BookOpRes(bookBean));
            }
          }
        }
        LogUtils.t("NovelDBHelper", "查询DB成功 bookid=" + bookId + " " + Arrays.deepToString(books.toArray()));
        SimpleResultSource r = SimpleResultSource.create();
        r.setResult(books);
        callback.onResult(r);
      }

      protected void handleFailure(ResultSource<ArrayList<BookOpResEntity>> result) {
        LogUtils.t("NovelDBHelper", "查询DB失败 bookid=" + bookId);
        SimpleResultSource r = SimpleResultSource.create();
        r.setResult(new ArrayList<BookOpRes>());
        callback.onFailure(r);
      }
    });
  }

  /**
   * The iterator drops rows whose bookId is in ids, so the delete covers only rows whose
   * bookId is not in ids. A load failure deletes nothing.
   */
  public void removeUnlistedBooks(final Collection<String> ids) {
    final UserDatabase db = DatabaseManager.getUserDatabase();
    db.getAsyncSession()
        .loadAll(BookOpResEntity.class)
        .subscribe(new ResultSubscriber<ArrayList<BookOpResEntity>>() {
          protected void handleResult(ResultSource<ArrayList<BookOpResEntity>> result) {
            ArrayList<BookOpResEntity> beans = result.getResult();
            if (beans != null) {
              for (Iterator<BookOpResEntity> it = beans.iterator();
                   it.hasNext(); ) {
                final BookOpResEntity bean = it.next();
                if (ids.contains(bean.bookId)) {
                  it.remove();
                }
              }
            }

            // Checked again so no delete is queued when every loaded row was listed.
            if (beans != null && !beans.isEmpty())
              db.getAsyncSession().deleteEntities(BookOpResEntity.class, beans);
          }

          protected void handleFailure(ResultSource<ArrayList<BookOpResEntity>> result) {}
        });
  }

  /**
   * Skips the insert for an empty list; a null list throws.
   */
  public void saveBooks(List<BookOpRes> list) {
    if (!list.isEmpty()) {
      UserDatabase db = DatabaseManager.getUserDatabase();
      db.getAsyncSession().insert(BookOpResEntity.class, list);
    }
  }

  /**
   * Loads every book row and converts it into list, or into a new list when list is null.
   */
  protected ArrayList<NovelBook> queryBookEntities(UserDatabase db, ArrayList<NovelBook> list) {
    return BeanConverter.convertList(db.loadAll(NovelBookEntity.class), list);
  }

  protected void insertRecord(AsyncDbSession session, NovelRecord record) {
    session.insert(NovelRecordEntity.class, record);
  }

  protected void insertEntity(AsyncDbSession session, NovelBook entity) {
    session.insertEntity(BeanConverter.toBean(entity));
  }

  protected void replaceInfo(AsyncDbSession session, NovelInfo info) {
    session.insertOrReplace(NovelInfoEntity.class, info);
  }

  /**
   * Converts through convertList into a fresh NovelBookEntity list, so NovelBook elements each go
   * through toBean.
   */
  protected void insertEntities(AsyncDbSession session, List<NovelBook> list) {
    session.insert(NovelBookEntity.class, BeanConverter.convertList(list, new ArrayList<NovelBookEntity>()));
  }

  /**
   * Loads every record row and converts it into list, or into a new list when list is null.
   */
  protected ArrayList<NovelRecord> queryRecords(UserDatabase db, ArrayList<NovelRecord> list) {
    return BeanConverter.convertList(db.loadAll(NovelRecordEntity.class), list);
  }

  /**
   * Queues an update of an existing row, unlike replaceRecord, which inserts or replaces.
   */
  protected void updateRecord(AsyncDbSession session, NovelRecord record) {
    session.update(NovelRecordEntity.class, record);
  }

  protected void updateInfo(AsyncDbSession session, NovelInfo info) {
    session.update(NovelInfoEntity.class, info);
  }
}
