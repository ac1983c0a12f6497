// Stand-in for the host DAO framework's column property (name and column name of an entity field).
package com.tencent.mtt.common.dao;

import com.tencent.mtt.common.dao.query.DbQuery;

public class Property {
    public final String name;
    public final String columnName;

    public Property(String name, String columnName) {
        this.name = name;
        this.columnName = columnName;
    }

    public DbQuery.Condition equalTo(Object value) {
        return new DbQuery.Condition("\"" + columnName + "\"=?", value);
    }
}
