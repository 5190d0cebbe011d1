/*
 * Runs QueryDataCountLambda over the EventDataAdapter instance on the queue from QueueHolder and
 * awaits the count.
 */
package app.taskqueue

import analytics.data.EventDataAdapter
import analytics.data.QueryDataCountLambda
import monitor.QueueHolder

class MonitorQueueCountLambda() {

  suspend operator fun invoke(): Int? {
    // Returns null when no adapter instance is available, and no task is queued in that case.
    val holder = EventDataAdapter.getInstanceOrNull() ?: return null
    val queue = QueueHolder.get()
    val countTask = queue.asyncSequentialWrapped(QueryDataCountLambda(holder))
    return countTask.deferred.await()
  }
}
