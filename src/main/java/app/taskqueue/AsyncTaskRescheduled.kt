/*
 * Pairs a Deferred with its EventQueue so that chained steps start in that queue's scope.
 */
package app.taskqueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import monitor.EventQueue

class AsyncTaskRescheduled<T>(
  val deferred: Deferred<T>,
  val queue: EventQueue,
) {

  fun <O> onSameQueueThen(block: suspend CoroutineScope.(T) -> O): AsyncTaskRescheduled<O> {
    // Awaiting the earlier Deferred rethrows its failure, so each chained step fails when the step
    // before it fails.
    val deferred = queue.async { block(this@AsyncTaskRescheduled.deferred.await()) }
    return AsyncTaskRescheduled(deferred = deferred, queue = queue)
  }

}
