// Stand-in for the host DAO framework's query: a table, WHERE conditions, order and limit.
package com.tencent.mtt.common.dao.query;

import com.tencent.mtt.common.dao.AbstractDao;
import com.tencent.mtt.common.dao.Property;

import java.util.ArrayList;
import java.util.List;

public class DbQuery {
    public final AbstractDao<?> dao;
    final String where;
    final String[] args;
    final String orderBy;
    final String limit;

    DbQuery(AbstractDao<?> dao, String where, String[] args, String orderBy, String limit) {
        this.dao = dao;
        this.where = where;
        this.args = args;
        this.orderBy = orderBy;
        this.limit = limit;
    }

    /** Runs the query on the calling thread. */
    @SuppressWarnings("unchecked")
    public <T> ArrayList<T> list() throws Exception {
        return (ArrayList<T>) dao.query(where, args, orderBy, limit);
    }

    public static class Condition {
        final String sql;
        final Object value;

        public Condition(String sql, Object value) {
            this.sql = sql;
            this.value = value;
        }
    }

    public static class Builder {
        private final AbstractDao<?> dao;
        private final List<Condition> conditions = new ArrayList<Condition>();
        private final StringBuilder order = new StringBuilder();
        private String limit;

        public Builder(AbstractDao<?> dao) {
            this.dao = dao;
        }

        public Builder where(Condition... conds) {
            for (Condition c : conds) conditions.add(c);
            return this;
        }

        public Builder orderBy(Property... props) {
            for (Property p : props) order.append(order.length() > 0 ? ", \"" : "\"").append(p.columnName).append("\" ASC");
            return this;
        }

        public Builder limit(int n) {
            limit = String.valueOf(n);
            return this;
        }

        public DbQuery build() {
            StringBuilder w = new StringBuilder();
            String[] args = new String[conditions.size()];
            for (int i = 0; i < conditions.size(); i++) {
                Condition c = conditions.get(i);
                w.append(i > 0 ? " AND " : "").append(c.sql);
                Object v = c.value;
                args[i] = v instanceof Boolean ? (((Boolean) v) ? "1" : "0") : String.valueOf(v);
            }
            return new DbQuery(dao, w.length() > 0 ? w.toString() : null, args.length > 0 ? args : null,
                    order.length() > 0 ? order.toString() : null, limit);
        }
    }
}
