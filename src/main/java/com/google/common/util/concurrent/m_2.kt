package com.google.common.util.concurrent

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Executor
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import com.google.common.base.Preconditions

open class m_2<V>(callable: Callable<V>) : FutureTask<V>(callable), ListenableFuture<V> {
    @JvmField
    val a: e_2 = e_2()

    override fun addListener(runnable: Runnable, executor: Executor) {
        val list = a
        Preconditions.checkNotNull(runnable, "Runnable was null.")
        Preconditions.checkNotNull(executor, "Executor was null.")
        // The b check and the prepend share the lock that done() uses, so a listener added during
        // completion is either queued or run directly, never dropped.
        synchronized(list) {
            if (!list.b) {
                list.a = e_2.a_2(runnable, executor, list.a)
                return
            }
        }
        // Listeners have already been dispatched at this point, so this one runs at once.
        e_2.a(runnable, executor)
    }

    @Throws(InterruptedException::class, ExecutionException::class, TimeoutException::class)
    override fun get(timeout: Long, unit: TimeUnit): V {
        val nanos = unit.toNanos(timeout)
        // Durations at or below this bound pass through unchanged, and larger ones are clamped to
        // it in nanoseconds.
        if (nanos <= 2147483647999999999L) {
            return super.get(timeout, unit)
        }
        return super.get(Math.min(nanos, 2147483647999999999L), TimeUnit.NANOSECONDS)
    }

    public override fun done() {
        val list = a
        var rV: e_2.a_2? = null
        val head: e_2.a_2? = synchronized(list) {
            // Setting b and detaching the list under the lock makes each queued listener run at
            // most once, even if done() is called again.
            if (list.b) {
                return
            }
            list.b = true
            val first = list.a
            list.a = null
            first
        }
        // listeners were prepended, so reverse them to run in the order they were added
        var current: e_2.a_2? = head
        // For example, adding A, B, C is stored as C, B, A and relinks to A, B, C.
        while (current != null) {
            val next = current.c
            current.c = rV
            rV = current
            current = next
        }
        var pair: e_2.a_2? = rV
        while (pair != null) {
            // Listeners run outside the lock, so they can add further listeners without blocking.
            e_2.a(pair.a, pair.b)
            pair = pair.c
        }
    }
}
