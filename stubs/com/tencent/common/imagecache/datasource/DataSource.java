// Stand-in for the host's async data source: holds one result or failure and delivers it to each
// subscriber on the main thread (subscribers added after completion are delivered too).
package com.tencent.common.imagecache.datasource;

import android.os.Handler;
import android.os.Looper;

import com.tencent.common.imagecache.core.datasource.DataSubscriber;
import com.tencent.common.threadpool.BrowserExecutorSupplier;

import java.util.ArrayList;
import java.util.concurrent.Callable;

public class DataSource<T> {
    private final ArrayList<DataSubscriber<T>> subscribers = new ArrayList<DataSubscriber<T>>();
    private T result;
    private Throwable failure;
    private boolean finished;
    private boolean failed;

    /** Runs work on the IO executor; its return value becomes the result, a throw the failure. */
    public void execute(final Callable<T> work) {
        BrowserExecutorSupplier.forIoTasks().execute(new Runnable() {
            @Override
            public void run() {
                T value;
                try {
                    value = work.call();
                } catch (Throwable t) {
                    setFailure(t);
                    return;
                }
                setResult(value);
            }
        });
    }

    public synchronized T getResult() {
        return result;
    }

    public synchronized Throwable getFailureCause() {
        return failure;
    }

    public synchronized boolean isFinished() {
        return finished;
    }

    public synchronized boolean hasFailed() {
        return failed;
    }

    /** Completes with a result; false if already complete. */
    public boolean setResult(T value) {
        return finish(value, null, false);
    }

    /** Completes with a failure; false if already complete. */
    public boolean setFailure(Throwable cause) {
        return finish(null, cause, true);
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

    private boolean finish(T value, Throwable cause, boolean fail) {
        ArrayList<DataSubscriber<T>> pending;
        synchronized (this) {
            if (finished) return false;
            result = value;
            failure = cause;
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
