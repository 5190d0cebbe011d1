package com.google.common.util.concurrent;

import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jspecify.annotations.Nullable;

/** The listeners of ListeningFutureTask: runnable and executor pairs, run once when the task is done. */
public final class ListenerList {
    private static final Logger log = Logger.getLogger(ListenerList.class.getName());

    /** Head of the pairs, newest first; null once they have been run. */
    @Nullable RunnableExecutorPair runnables;
    /** Whether the pairs have been run. */
    boolean executed;

    /** Runs one listener on its executor; an executor that throws is logged, not rethrown. */
    static void executeListener(Runnable runnable, Executor executor) {
        try {
            executor.execute(runnable);
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "RuntimeException while executing runnable " + runnable
                    + " with executor " + executor, e);
        }
    }

    static final class RunnableExecutorPair {
        final Runnable runnable;
        final Executor executor;
        @Nullable RunnableExecutorPair next;

        RunnableExecutorPair(Runnable runnable, Executor executor, @Nullable RunnableExecutorPair next) {
            this.runnable = runnable;
            this.executor = executor;
            this.next = next;
        }
    }
}
