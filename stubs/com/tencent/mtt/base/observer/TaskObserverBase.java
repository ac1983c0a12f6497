// Stand-in for the host's task observer: a Task calls these as it starts, progresses and finishes.
package com.tencent.mtt.base.observer;

import com.tencent.mtt.base.task.Task;

public abstract class TaskObserverBase {
    public void onTaskStarted(Task task) {
    }

    public void onTaskProgress(Task task) {
    }

    public void onTaskFinished(Task task) {
    }
}
