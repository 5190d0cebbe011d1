/*
 * Runs submitted tasks on one lazily created background thread with an unbounded queue, so HTTP
 * tasks run one at a time in submission order.
 */
package app.http;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * http 请求线程
 */
public class HttpTaskManager {
    public static volatile ExecutorService executor;

    public static void execute(Runnable runnable) {
        // Double-checked locking on the volatile field creates the executor only once, even when
        // several threads call execute first.
        if (executor == null) {
            synchronized (HttpTaskManager.class) {
                if (executor == null) {
                    executor = new ThreadPoolExecutor(
                            1,
                            1,
                            0L,
                            TimeUnit.MILLISECONDS,
                            new LinkedBlockingQueue<Runnable>(),
                            new NamedThreadFactory("HttpTaskManager"));
                }
            }
        }
        executor.execute(runnable);
    }

    public static class NamedThreadFactory implements ThreadFactory {
        public final String threadName;

        public NamedThreadFactory(String threadName) {
            this.threadName = threadName;
        }

        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, threadName);
            // An exception escaping a task is logged as a warning by this handler, and the pool
            // then replaces the dead worker with a new thread of the same name.
            thread.setUncaughtExceptionHandler(LogExceptionHandler.KIND_ZERO);
            return thread;
        }
    }
}
