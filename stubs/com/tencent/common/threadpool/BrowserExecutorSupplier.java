// Stand-in for the host browser's thread pools: IO tasks run on a real background executor.
package com.tencent.common.threadpool;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class BrowserExecutorSupplier {
    private static final AtomicInteger sCount = new AtomicInteger();
    private static final ExecutorService sIo = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "qb-io-" + sCount.incrementAndGet());
            t.setDaemon(true);
            return t;
        }
    });

    /** The IO executor, also used by the async DB and data-source stand-ins. */
    public static Executor forIoTasks() {
        return sIo;
    }

    public static void postForIoTasks(BackgroundRunable task) {
        sIo.execute(task);
    }

    public static abstract class BackgroundRunable implements Runnable {
        @Override
        public void run() {
            doRun();
        }

        public abstract void doRun();
    }
}
