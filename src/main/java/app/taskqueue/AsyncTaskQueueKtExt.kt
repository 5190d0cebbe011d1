/*
 * Extensions that run suspend blocks on an EventQueue, either as coroutines started in the queue's
 * own scope or as Runnables offered to it and then awaited. The async and launch variants wrap
 * each block in runBlocking, so the queue coroutine's thread stays blocked until the block and all
 * its children finish. postTaskSuspended gives a PostTaskRunnable a shared result holder and a
 * latch, then waits on that latch on the calling thread.
 */
package app.taskqueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import monitor.EventQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.jvm.internal.Ref

fun <T> EventQueue.asyncSequential(
  block: suspend CoroutineScope.() -> T,
): Deferred<T> = async { runBlocking { block(this) } }

fun <T> EventQueue.asyncSequentialWrapped(block: suspend CoroutineScope.() -> T): AsyncTaskRescheduled<T> {
  return AsyncTaskRescheduled(deferred = asyncSequential(block), queue = this)
}

fun <T> EventQueue.getMonitor(block: suspend CoroutineScope.() -> T): AsyncTaskRescheduled<T> = asyncSequentialWrapped(block)

fun <T> EventQueue.launchSequential(block: suspend CoroutineScope.() -> T): Job = launch { runBlocking { block(this) } }

/**
 * Returns a failure instead of throwing: IllegalStateException when offer rejects the task, and
 * TimeoutException when the latch is not released within timeout milliseconds.
 */
suspend fun <R> postTaskSuspended(
  queue: EventQueue,
  timeout: Long?,
  block: suspend CoroutineScope.() -> R,
): Result<R> = suspendCoroutine { continuation ->
  val latch = CountDownLatch(1)
  val resultRef = Ref.ObjectRef<Result<R>>()
  resultRef.element = Result.failure(InterruptedException())
  val runnable = PostTaskRunnable(resultRef, latch, block)
  if (queue.offer(runnable)) {
    // without a timeout, wait until the task has run
    val finished = if (timeout == null) {
      latch.await()
      true
    } else {
      latch.await(timeout, TimeUnit.MILLISECONDS)
    }
    if (finished) {
      continuation.resume(resultRef.element)
    } else {
      continuation.resume(Result.failure(TimeoutException()))
    }
  } else {
    continuation.resume(Result.failure(IllegalStateException()))
  }
}
