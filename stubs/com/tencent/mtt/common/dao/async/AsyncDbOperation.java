// Stand-in for the host DAO framework's async DB operation (insert, update, delete, load, query).
package com.tencent.mtt.common.dao.async;

public class AsyncDbOperation<T> extends AsyncOperation<T> {
}
