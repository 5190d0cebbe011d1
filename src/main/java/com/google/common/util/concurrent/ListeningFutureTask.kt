package com.google.common.util.concurrent

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import com.google.common.base.Preconditions

open class ListeningFutureTask<V>(callable: Callable<V>) : FutureTask<V>(callable), ListenableFuture<V> {
    @JvmField
    val executionList: ListenerList = ListenerList()

    override fun addListener(runnable: Runnable, executor: Executor) {
        val list = executionList
        Preconditions.checkNotNull(runnable, "Runnable was null.")
        Preconditions.checkNotNull(executor, "Executor was null.")
        // The executed check and the prepend share the lock that done() uses, so a listener added during
        // completion is either queued or run directly, never dropped.
        synchronized(list) {
            if (!list.executed) {
                list.runnables = ListenerList.RunnableExecutorPair(runnable, executor, list.runnables)
                return
            }
        }
        // Listeners have already been dispatched at this point, so this one runs at once.
        ListenerList.executeListener(runnable, executor)
    }

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    override fun get(timeout: Long, unit: TimeUnit): V {
        val nanos = unit.toNanos(timeout)
        // Durations at or below this bound pass through unchanged, and larger ones are clamped to
        // it in nanoseconds.
        if (nanos <= OverflowAvoidingLockSupport.MAX_NANOSECONDS_THRESHOLD) {
            return super.get(timeout, unit)
        }
        return super.get(Math.min(nanos, OverflowAvoidingLockSupport.MAX_NANOSECONDS_THRESHOLD), TimeUnit.NANOSECONDS)
    }

    public override fun done() {
        val list = executionList
        var reversedList: ListenerList.RunnableExecutorPair? = null
        val head: ListenerList.RunnableExecutorPair? = synchronized(list) {
            // Setting executed and detaching the list under the lock makes each queued listener run at
            // most once, even if done() is called again.
            if (list.executed) {
                return
            }
            list.executed = true
            val first = list.runnables
            list.runnables = null
            first
        }
        // listeners were prepended, so reverse them to run in the order they were added
        var current: ListenerList.RunnableExecutorPair? = head
        // For example, adding A, B, C is stored as C, B, A and relinks to A, B, C.
        while (current != null) {
            val next = current.next
            current.next = reversedList
            reversedList = current
            current = next
        }
        var pair: ListenerList.RunnableExecutorPair? = reversedList
        while (pair != null) {
            // Listeners run outside the lock, so they can add further listeners without blocking.
            ListenerList.executeListener(pair.runnable, pair.executor)
            pair = pair.next
        }
    }
}
