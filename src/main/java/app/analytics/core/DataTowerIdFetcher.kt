package app.analytics.core

import analytics.data.GetStIdLambda
import app.taskqueue.asyncSequentialWrapped
import kotlinx.coroutines.CoroutineScope
import monitor.TaskQueue

internal class DataTowerIdFetcher(private val manager: PropertyManager) : suspend (CoroutineScope) -> String? {
    override suspend fun invoke(scope: CoroutineScope): String? {
        // Returns null without queuing anything when eventStore is null; otherwise it suspends
        // until the queued read completes.
        return manager.eventStore?.let {
            TaskQueue.get().asyncSequentialWrapped(GetStIdLambda(it))
        }?.deferred?.await()
    }

}
