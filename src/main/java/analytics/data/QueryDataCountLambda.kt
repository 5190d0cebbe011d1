package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class QueryDataCountLambda(
  private val adapter: EventDataAdapter,
) {
  /**
   * Null, not zero, when storage is unavailable.
   */
  suspend operator fun invoke(scope: CoroutineScope): Int? = adapter.storage?.queryEventCount()
}
