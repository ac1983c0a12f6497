// Stand-in for the host DAO framework's table access: an entity class's public fields are its columns
// (column name = field name, table name = class name). A public static String[] KEY on the entity
// names the unique key (rows with the same key replace each other); otherwise the key is "id", an
// auto-increment INTEGER primary key.
package com.tencent.mtt.common.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.tencent.mtt.common.dao.query.DbQuery;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class AbstractDao<T> {
    public final Class<T> entityClass;
    public final String tableName;
    final DaoDatabase database;
    final ArrayList<Field> fields = new ArrayList<Field>();
    final String[] key;
    final boolean autoId;
    private SQLiteDatabase createdIn;

    public AbstractDao(Class<T> entityClass, DaoDatabase database) {
        this.entityClass = entityClass;
        this.database = database;
        this.tableName = entityClass.getSimpleName();
        for (Field f : entityClass.getFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && sqlType(f.getType()) != null) fields.add(f);
        }
        String[] k = null;
        try {
            k = (String[]) entityClass.getField("KEY").get(null);
        } catch (Exception e) {
            // no declared key
        }
        key = k != null ? k : new String[] { "id" };
        autoId = k == null;
    }

    static String sqlType(Class<?> t) {
        if (t == String.class) return "TEXT";
        if (t == int.class || t == Integer.class || t == long.class || t == Long.class || t == boolean.class
                || t == Boolean.class || t == short.class || t == Short.class || t == byte.class || t == Byte.class) return "INTEGER";
        if (t == float.class || t == Float.class || t == double.class || t == Double.class) return "REAL";
        if (t == byte[].class) return "BLOB";
        return null;
    }

    public String createTableSql(String table) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(table).append("\" (");
        boolean first = true;
        for (Field f : fields) {
            if (!first) sb.append(", ");
            first = false;
            sb.append('"').append(f.getName()).append("\" ").append(sqlType(f.getType()));
            if (autoId && f.getName().equals("id")) sb.append(" PRIMARY KEY AUTOINCREMENT");
        }
        if (!autoId) {
            sb.append(", UNIQUE (");
            for (int i = 0; i < key.length; i++) sb.append(i > 0 ? ", \"" : "\"").append(key[i]).append('"');
            sb.append(") ON CONFLICT REPLACE");
        }
        return sb.append(')').toString();
    }

    public synchronized SQLiteDatabase db() {
        SQLiteDatabase db = database.getDb();
        if (createdIn != db) {
            db.execSQL(createTableSql(tableName));
            createdIn = db;
        }
        return db;
    }

    public DbQuery.Builder queryBuilder() {
        return new DbQuery.Builder(this);
    }

    /** An entity of this table from itself or from an object with fields of the same names. */
    @SuppressWarnings("unchecked")
    public T toEntity(Object src) {
        if (entityClass.isInstance(src)) return (T) src;
        try {
            T e = entityClass.newInstance();
            copyFields(src, e);
            return e;
        } catch (Exception ex) {
            throw new IllegalArgumentException("cannot convert " + src + " to " + entityClass.getName(), ex);
        }
    }

    /** Copies each public field of src onto the same-named field of dst when the types fit. */
    public static void copyFields(Object src, Object dst) {
        for (Field f : dst.getClass().getFields()) {
            if (Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers())) continue;
            try {
                Field s = src.getClass().getField(f.getName());
                Object v = s.get(src);
                Class<?> t = f.getType();
                if (v instanceof Boolean && (t == int.class || t == Integer.class)) v = ((Boolean) v) ? 1 : 0;
                else if (v instanceof Number && (t == boolean.class || t == Boolean.class)) v = ((Number) v).intValue() != 0;
                else if (v instanceof Number && (t == long.class || t == Long.class)) v = ((Number) v).longValue();
                else if (v instanceof Number && (t == int.class || t == Integer.class)) v = ((Number) v).intValue();
                if (v == null && t.isPrimitive()) continue;
                f.set(dst, v);
            } catch (NoSuchFieldException e) {
                // not in the source
            } catch (Exception e) {
                // type does not fit; left as is
            }
        }
    }

    ContentValues toValues(T e) {
        ContentValues cv = new ContentValues();
        for (Field f : fields) {
            try {
                Object v = f.get(e);
                String n = f.getName();
                if (v == null) {
                    if (!(autoId && n.equals("id"))) cv.putNull(n);
                } else if (v instanceof String) cv.put(n, (String) v);
                else if (v instanceof Boolean) cv.put(n, ((Boolean) v) ? 1 : 0);
                else if (v instanceof Float || v instanceof Double) cv.put(n, ((Number) v).doubleValue());
                else if (v instanceof Number) cv.put(n, ((Number) v).longValue());
                else if (v instanceof byte[]) cv.put(n, (byte[]) v);
            } catch (IllegalAccessException ex) {
                // public fields
            }
        }
        return cv;
    }

    T fromCursor(Cursor c) throws Exception {
        T e = entityClass.newInstance();
        for (Field f : fields) {
            int i = c.getColumnIndex(f.getName());
            if (i < 0 || c.isNull(i)) continue;
            Class<?> t = f.getType();
            if (t == String.class) f.set(e, c.getString(i));
            else if (t == int.class || t == Integer.class) f.set(e, c.getInt(i));
            else if (t == long.class || t == Long.class) f.set(e, c.getLong(i));
            else if (t == boolean.class || t == Boolean.class) f.set(e, c.getInt(i) != 0);
            else if (t == short.class || t == Short.class) f.set(e, c.getShort(i));
            else if (t == byte.class || t == Byte.class) f.set(e, (byte) c.getInt(i));
            else if (t == float.class || t == Float.class) f.set(e, c.getFloat(i));
            else if (t == double.class || t == Double.class) f.set(e, c.getDouble(i));
            else if (t == byte[].class) f.set(e, c.getBlob(i));
        }
        return e;
    }

    /** INSERT or UPDATE with quoted column names (entity fields may be SQL keywords such as "order"). */
    private long write(String head, ContentValues cv, String where, String[] whereArgs) {
        StringBuilder sql = new StringBuilder(head);
        ArrayList<Object> args = new ArrayList<Object>();
        StringBuilder cols = new StringBuilder(), marks = new StringBuilder();
        for (String k : cv.keySet()) {
            if (where != null) cols.append(cols.length() > 0 ? ", \"" : " \"").append(k).append("\"=?");
            else {
                cols.append(cols.length() > 0 ? ", \"" : "\"").append(k).append('"');
                marks.append(marks.length() > 0 ? ", ?" : "?");
            }
            args.add(cv.get(k));
        }
        if (where != null) {
            sql.append(cols).append(" WHERE ").append(where);
            for (String a : whereArgs) args.add(a);
        } else {
            sql.append(" (").append(cols).append(") VALUES (").append(marks).append(')');
        }
        android.database.sqlite.SQLiteStatement st = db().compileStatement(sql.toString());
        try {
            for (int i = 0; i < args.size(); i++) {
                Object v = args.get(i);
                if (v == null) st.bindNull(i + 1);
                else if (v instanceof byte[]) st.bindBlob(i + 1, (byte[]) v);
                else if (v instanceof Double) st.bindDouble(i + 1, (Double) v);
                else if (v instanceof Number) st.bindLong(i + 1, ((Number) v).longValue());
                else st.bindString(i + 1, v.toString());
            }
            return where != null ? st.executeUpdateDelete() : st.executeInsert();
        } finally {
            st.close();
        }
    }

    private String keyWhere() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < key.length; i++) sb.append(i > 0 ? " AND \"" : "\"").append(key[i]).append("\"=?");
        return sb.toString();
    }

    private String[] keyArgs(T e) throws Exception {
        String[] args = new String[key.length];
        for (int i = 0; i < key.length; i++) {
            Object v = entityClass.getField(key[i]).get(e);
            args[i] = v instanceof Boolean ? (((Boolean) v) ? "1" : "0") : String.valueOf(v);
        }
        return args;
    }

    public long insert(Object src, boolean replace) {
        T e = toEntity(src);
        long row = write((replace ? "INSERT OR REPLACE INTO \"" : "INSERT INTO \"") + tableName + "\"", toValues(e), null, null);
        if (autoId) {
            try {
                Field id = entityClass.getField("id");
                if (id.get(e) == null && id.getType() == Long.class) id.set(e, row);
            } catch (Exception ex) {
                // no id field
            }
        }
        return row;
    }

    public int update(Object src) throws Exception {
        T e = toEntity(src);
        return (int) write("UPDATE \"" + tableName + "\" SET", toValues(e), keyWhere(), keyArgs(e));
    }

    public int delete(Object src) throws Exception {
        T e = toEntity(src);
        return db().delete(tableName, keyWhere(), keyArgs(e));
    }

    public int deleteAll() {
        return db().delete(tableName, null, null);
    }

    public long count() {
        Cursor c = db().rawQuery("SELECT COUNT(*) FROM \"" + tableName + "\"", null);
        try {
            return c.moveToFirst() ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public ArrayList<T> query(String where, String[] args, String orderBy, String limit) throws Exception {
        ArrayList<T> list = new ArrayList<T>();
        Cursor c = db().rawQuery("SELECT * FROM \"" + tableName + "\"" + (where != null ? " WHERE " + where : "")
                + (orderBy != null ? " ORDER BY " + orderBy : "") + (limit != null ? " LIMIT " + limit : ""), args);
        try {
            while (c.moveToNext()) list.add(fromCursor(c));
        } finally {
            c.close();
        }
        return list;
    }

    public ArrayList<T> loadAll() throws Exception {
        return query(null, null, null, null);
    }

    /** Inserts each item (entity or same-shaped object) in one transaction. */
    public void insertAll(List<?> items, boolean replace) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            for (Object o : items) insert(o, replace);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
