/*
 * Turns lists of database rows into the plug-in's model objects. convert looks up each row's exact
 * runtime class in MODELS, builds the mapped model through its no-arg constructor and calls copy.
 * copy fills every public non-static, non-final model field from the row's public field of the
 * same name. Rows whose class has no mapping pass through unchanged. Null rows, and rows whose
 * model can't be built, are dropped.
 */
package com.tencent.mtt.external.novel.base.data;

import com.tencent.mtt.browser.db.user.BookOpResEntity;
import com.tencent.mtt.browser.db.user.NovelBookEntity;
import com.tencent.mtt.browser.db.user.NovelEntryEntity;
import com.tencent.mtt.browser.db.user.NovelInfoEntity;
import com.tencent.mtt.browser.db.user.NovelRecordEntity;
import com.tencent.mtt.browser.db.user.NovelShelfActionBean;
import com.tencent.mtt.browser.db.user.UserReadAction;
import com.tencent.mtt.external.novel.base.model.BookOpRes;
import com.tencent.mtt.external.novel.base.model.NovelBook;
import com.tencent.mtt.external.novel.base.model.NovelEntry;
import com.tencent.mtt.external.novel.base.model.NovelRecord;
import com.tencent.mtt.external.novel.base.model.ReadActionRecord;
import com.tencent.mtt.external.novel.base.model.ShelfAction;
import com.tencent.mtt.external.novel.inhost.base.NovelInfo;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.List;

/** Database rows to the plug-in's models: each entity class has one model; fields are copied by name. */
public class EntityListConverter {
    /**
     * Keyed by exact class, so a subclass of a mapped entity is not found and passes through
     * unconverted.
     */
    private static final HashMap<Class<?>, Class<?>> MODELS = new HashMap<Class<?>, Class<?>>();

    static {
        MODELS.put(NovelInfoEntity.class, NovelInfo.class);
        MODELS.put(NovelBookEntity.class, NovelBook.class);
        MODELS.put(NovelRecordEntity.class, NovelRecord.class);
        MODELS.put(NovelEntryEntity.class, NovelEntry.class);
        MODELS.put(UserReadAction.class, ReadActionRecord.class);
        MODELS.put(BookOpResEntity.class, BookOpRes.class);
        MODELS.put(NovelShelfActionBean.class, ShelfAction.class);
    }

    @SuppressWarnings("unchecked")
    public static <L, R> java.util.ArrayList<L> convert(List<R> src, java.util.ArrayList<L> dst) {
        // A null dst gets a fresh list; otherwise results are appended to the caller's list, and
        // that same list is returned.
        if (dst == null) dst = new java.util.ArrayList<L>();
        if (src == null) return dst;
        for (R row : src) {
            if (row == null) continue;
            Class<?> model = MODELS.get(row.getClass());
            if (model == null) {
                // Unchecked cast: the row is added as is, so dst can mix entities and models.
                dst.add((L) row);
                continue;
            }
            // Any exception from building the model or from syncNames skips this row silently.
            try {
                Object m = model.newInstance();
                copy(row, m);
                // Runs only after every field has been copied.
                if (m instanceof NovelInfo) ((NovelInfo) m).syncNames();
                dst.add((L) m);
            } catch (Exception e) {
                // every model has a public no-arg constructor
            }
        }
        return dst;
    }

    static void copy(Object src, Object dst) {
        // getFields also returns public fields inherited from superclasses.
        for (Field f : dst.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            try {
                // A row class without a public field of this name throws NoSuchFieldException,
                // which leaves the model's default value.
                Object v = src.getClass().getField(f.getName()).get(src);
                Class<?> t = f.getType();
                // A number column becomes a boolean, e.g. 2 becomes true and 0 becomes false.
                if (v instanceof Integer && t == boolean.class) v = ((Integer) v) != 0;
                // A null can't be set into a primitive field, so its default (0 or false) is kept.
                if (v == null && t.isPrimitive()) continue;
                // A value of another type throws IllegalArgumentException, which the catch below
                // absorbs, leaving the field unchanged.
                f.set(dst, v);
            } catch (NoSuchFieldException e) {
                // the row has no such column
            } catch (Exception e) {
                // types differ; left as is
            }
        }
    }
}
