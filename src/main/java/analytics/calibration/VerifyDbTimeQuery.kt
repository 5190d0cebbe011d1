/*
 * Exposes a suspend lambda that queues a GetLatestNetTimeLambda on the sequential TaskQueue and
 * awaits its Long result inside the calling coroutine.
 */
package analytics.calibration

import analytics.data.EventDataAdapter
import analytics.data.GetLatestNetTimeLambda
import app.taskqueue.asyncSequentialWrapped
import kotlinx.coroutines.CoroutineScope
import monitor.TaskQueue

object VerifyDbTimeQuery {
    val currentDbTime: suspend CoroutineScope.() -> Long = {
        TaskQueue.get().asyncSequentialWrapped(GetLatestNetTimeLambda(EventDataAdapter.getInstance())).deferred.await()
    }
}
