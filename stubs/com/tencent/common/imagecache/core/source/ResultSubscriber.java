// Stand-in for the host's result subscriber: onResult/onFailure hand the source to handleResult/handleFailure.
package com.tencent.common.imagecache.core.source;

public abstract class ResultSubscriber<T> {
    public void onResult(ResultSource<T> source) {
        handleResult(source);
    }

    public void onFailure(ResultSource<T> source) {
        handleFailure(source);
    }

    protected abstract void handleResult(ResultSource<T> source);

    protected abstract void handleFailure(ResultSource<T> source);
}
