/*
 * Asks the storage for its event count, giving null when the adapter has no storage.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class QueryDataCountLambda(
  private val adapter: EventDataAdapter,
) : suspend (CoroutineScope) -> Int? {
  override suspend operator fun invoke(scope: CoroutineScope): Int? = adapter.storage?.queryEventCount()
}
