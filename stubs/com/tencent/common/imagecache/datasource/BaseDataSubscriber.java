// Stand-in for the host's base data subscriber: the *Impl callbacks get the source's outcome.
package com.tencent.common.imagecache.datasource;

import com.tencent.common.imagecache.core.datasource.DataSubscriber;

public abstract class BaseDataSubscriber<T> extends DataSubscriber<T> {
    @Override
    protected final void onResult(DataSource<T> source) {
        onNewResultImpl(source);
    }

    @Override
    protected final void onFailure(DataSource<T> source) {
        onFailureImpl(source);
    }

    protected abstract void onNewResultImpl(DataSource<T> source);

    protected abstract void onFailureImpl(DataSource<T> source);
}
