package com.google.common.util.concurrent;

import java.util.concurrent.Executor;

/** Runs tasks on an executor; when the executor rejects one, the future fails with that rejection. */
final class RejectionPropagatingExecutor implements Executor {
    private final Executor delegate;

    RejectionPropagatingExecutor(Executor executor, AbstractFuture<?> future) {
        delegate = MoreExecutors.rejectionPropagatingExecutor(executor, future);
    }

    @Override
    public void execute(Runnable command) {
        delegate.execute(command);
    }
}
