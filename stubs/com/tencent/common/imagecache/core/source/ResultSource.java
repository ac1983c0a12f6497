// Stand-in for the host's result source: a DataSource that also takes ResultSubscribers
// (delivered on the main thread like any data subscriber).
package com.tencent.common.imagecache.core.source;

import com.tencent.common.imagecache.core.datasource.DataSubscriber;
import com.tencent.common.imagecache.datasource.DataSource;

public class ResultSource<T> extends DataSource<T> {
    public void subscribe(final ResultSubscriber<T> subscriber) {
        if (subscriber == null) return;
        subscribe(new DataSubscriber<T>() {
            @Override
            protected void onResult(DataSource<T> source) {
                subscriber.onResult(ResultSource.this);
            }

            @Override
            protected void onFailure(DataSource<T> source) {
                subscriber.onFailure(ResultSource.this);
            }
        });
    }
}
