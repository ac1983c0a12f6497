// Stand-in for the host DAO framework's async operation: completes on the DB worker with a result or
// failure, which subscribers get on the main thread.
package com.tencent.mtt.common.dao.async;

import com.tencent.common.imagecache.core.source.ResultSource;

public class AsyncOperation<T> extends ResultSource<T> {
}
