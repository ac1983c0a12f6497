// Stand-in for the host DAO framework's async query (rows or a count).
package com.tencent.mtt.common.dao.async;

public class AsyncQuery<T> extends AsyncDbOperation<T> {
}
