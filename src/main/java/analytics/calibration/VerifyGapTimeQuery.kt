/*
 * Exposes a suspend lambda that queues a GetLatestGapTimeLambda on the sequential TaskQueue and
 * awaits its Long result inside the calling coroutine.
 */
package analytics.calibration

import analytics.data.EventDataAdapter
import analytics.data.GetLatestGapTimeLambda
import app.taskqueue.asyncSequentialWrapped
import kotlinx.coroutines.CoroutineScope
import monitor.TaskQueue

object VerifyGapTimeQuery {
    val currentGapTime: suspend CoroutineScope.() -> Long = {
        TaskQueue.get().asyncSequentialWrapped(GetLatestGapTimeLambda(EventDataAdapter.getInstance())).deferred.await()
    }
}
