/*
 * Queues a ReadEventsDataFromDbLambda on the sequential task queue and awaits its string result.
 * If that takes longer than 5000 ms, withTimeout throws TimeoutCancellationException to the
 * caller.
 */
package app.analytics.core

import analytics.data.ReadEventsDataFromDbLambda
import app.taskqueue.asyncSequential
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeout
import monitor.TaskQueue

internal class UploadWithTimeout(
    val manager: EventUploadManager
) :
    suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        return withTimeout(5000) {
            manager.adapter.let {
                TaskQueue.get().asyncSequential(ReadEventsDataFromDbLambda(it, 10))
            }.await()
        }
    }
}
