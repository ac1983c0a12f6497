// Stand-in for the host's data-source subscriber: gets a source's result or failure on the main thread.
package com.tencent.common.imagecache.core.datasource;

import com.tencent.common.imagecache.datasource.DataSource;

public abstract class DataSubscriber<T> {
    protected abstract void onResult(DataSource<T> source);

    protected abstract void onFailure(DataSource<T> source);

    /** Called by the source when it completes with a result. */
    public final void notifyResult(DataSource<T> source) {
        onResult(source);
    }

    /** Called by the source when it completes with a failure. */
    public final void notifyFailure(DataSource<T> source) {
        onFailure(source);
    }
}
