package com.google.common.util.concurrent;

import java.util.concurrent.Executor;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.jspecify.annotations.Nullable;

/** The listeners of m_2: runnable and executor pairs, run once when the task is done. */
public final class e_2 {
    private static final Logger log = Logger.getLogger(e_2.class.getName());

    /** Head of the pairs, newest first; null once they have been run. */
    @Nullable a_2 a;
    /** Whether the pairs have been run. */
    boolean b;

    /** Runs one listener on its executor; an executor that throws is logged, not rethrown. */
    static void a(Runnable runnable, Executor executor) {
        try {
            executor.execute(runnable);
        } catch (RuntimeException e) {
            log.log(Level.SEVERE, "RuntimeException while executing runnable " + runnable
                    + " with executor " + executor, e);
        }
    }

    static final class a_2 {
        final Runnable a;
        final Executor b;
        @Nullable a_2 c;

        a_2(Runnable a, Executor b, @Nullable a_2 c) {
            this.a = a;
            this.b = b;
            this.c = c;
        }
    }
}
