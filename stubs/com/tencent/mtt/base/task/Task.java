// Stand-in for the host's observable background task. A subclass does its work in doRun() and
// calls fireTaskProgress() as it goes; run() (or start(), on the IO executor) tells the observers
// when it starts and finishes. cancel() only sets a flag that doRun() should check.
package com.tencent.mtt.base.task;

import com.tencent.common.threadpool.BrowserExecutorSupplier;
import com.tencent.mtt.base.observer.TaskObserverBase;

import java.util.ArrayList;

public abstract class Task implements Runnable {
    private final ArrayList<TaskObserverBase> observers = new ArrayList<TaskObserverBase>();
    private volatile boolean cancelled;

    protected abstract void doRun();

    public synchronized void addObserver(TaskObserverBase observer) {
        if (observer != null && !observers.contains(observer)) observers.add(observer);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void start() {
        BrowserExecutorSupplier.forIoTasks().execute(this);
    }

    @Override
    public void run() {
        try {
            if (!cancelled) {
                for (TaskObserverBase o : snapshot()) o.onTaskStarted(this);
                doRun();
            }
        } finally {
            for (TaskObserverBase o : snapshot()) o.onTaskFinished(this);
        }
    }

    protected void fireTaskProgress() {
        for (TaskObserverBase o : snapshot()) o.onTaskProgress(this);
    }

    private synchronized ArrayList<TaskObserverBase> snapshot() {
        return new ArrayList<TaskObserverBase>(observers);
    }
}
