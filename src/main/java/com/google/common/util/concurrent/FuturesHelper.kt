/*
 * Static helpers on top of FuturesBase: transform chains a function onto a future's result through
 * a TransformFuture that is registered as that future's listener, getDone reads the value of a
 * future that must already be complete without being interrupted, and immediateFuture wraps a
 * value in a future that is already done.
 */
package com.google.common.util.concurrent

import com.google.common.base.Function

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future

import com.google.common.base.Preconditions

class FuturesHelper : com.google.common.hash.FuturesBase() {
    companion object {
        @JvmStatic
        fun <I : Any, O : Any> transform(
            input: ListenableFuture<I>,
            function: Function<in I, out O>,
            executor: Executor
        ): ListenableFuture<O> {
            // touches TransformFutures so that its static initializer runs first
            val loadMarker = TransformFutures.LOAD_MARKER
            // The TransformFuture is both the listener registered on input and the future
            // returned, so the caller's result completes once input finishes and the function has
            // run.
            val listener = TransformFutures.TransformFuture<I, O>(input, function)
            // DirectExecutor.INSTANCE is used as is, while any other executor is wrapped in a
            // RejectionPropagatingExecutor that is handed the listener.
            input.addListener(
                listener,
                if (executor != DirectExecutor.INSTANCE) RejectionPropagatingExecutor(executor, listener) else executor
            )
            return listener
        }


        @JvmStatic
        @Throws(ExecutionException::class)
        fun <V : Any> getDone(future: Future<V>): V {
            // An unfinished future makes checkState throw IllegalStateException, so this never
            // blocks waiting for a result.
            Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future)
            return Uninterruptibles.getUninterruptibly(future)
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <V : Any?> immediateFuture(value: V): ListenableFuture<V> {
            // A null value always gets the shared ImmediateFuture.NULL instance, so no new
            // ImmediateSuccessfulFuture is allocated.
            if (value == null) {
                return ImmediateFuture.NULL as ListenableFuture<V>
            }
            return ImmediateSuccessfulFuture(value)
        }
    }
}
