// Stand-in for the host's async data source: holds one result or failure and delivers it to each
// subscriber on the main thread (subscribers added after completion are delivered too).
package com.tencent.common.imagecache.datasource;

import android.os.Handler;
import android.os.Looper;

import com.tencent.common.imagecache.core.datasource.DataSubscriber;

import java.util.ArrayList;

public class DataSource<T> {
    private final ArrayList<DataSubscriber<T>> subscribers = new ArrayList<DataSubscriber<T>>();
    private T result;
    private boolean finished;
    private boolean failed;

    public synchronized T getResult() {
        return result;
    }

    public synchronized boolean hasFailed() {
        return failed;
    }

    /** Completes with a result; false if already complete. */
    public boolean setResult(T value) {
        return finish(value, false);
    }

    /** Completes with a failure; false if already complete. */
    public boolean setFailure(Throwable cause) {
        return finish(null, true);
    }

    public void subscribe(DataSubscriber<T> subscriber) {
        if (subscriber == null) return;
        synchronized (this) {
            if (!finished) {
                subscribers.add(subscriber);
                return;
            }
        }
        deliver(subscriber);
    }

    private boolean finish(T value, boolean fail) {
        ArrayList<DataSubscriber<T>> pending;
        synchronized (this) {
            if (finished) return false;
            result = value;
            failed = fail;
            finished = true;
            pending = new ArrayList<DataSubscriber<T>>(subscribers);
            subscribers.clear();
        }
        for (DataSubscriber<T> s : pending) deliver(s);
        return true;
    }

    private void deliver(final DataSubscriber<T> subscriber) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (hasFailed()) subscriber.notifyFailure(DataSource.this);
                else subscriber.notifyResult(DataSource.this);
            }
        });
    }
}
