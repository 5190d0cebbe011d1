package com.google.common.util.concurrent

import com.google.common.base.Function

import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.Future

import com.google.common.base.Preconditions

/**
 * The object registered on input as its listener is the same one returned to the caller.
 */
class h_2 : com.google.common.hash.c_2() {
    companion object {
        @JvmStatic
        fun <I : Any, O : Any> l(
            input: ListenableFuture<I>,
            function: Function<in I, out O>,
            executor: Executor
        ): ListenableFuture<O> {
            // touches a_2 so that its static initializer runs first
            val j = a_2.j
            val listener = a_2.a_3<I, O>(input, function)
            input.addListener(
                listener,
                if (executor != DirectExecutor.INSTANCE) n_2(executor, listener) else executor
            )
            return listener
        }


        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        @Throws(ExecutionException::class)
        fun <V : Any> j(future: Future<V>): V {
            // Callers must pass a future that has already finished, because the check runs before
            // its value is read.
            Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future)
            return Uninterruptibles.getUninterruptibly(future) as V
        }

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <V : Any?> k(value: V): ListenableFuture<V> {
            // A null value always gets the shared k_2.b instance, so no new k_2 is allocated.
            if (value == null) {
                return k_2.b as ListenableFuture<V>
            }
            return k_2(value)
        }
    }
}
