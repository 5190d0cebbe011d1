/*
 * Reads the "latest_gap_time" long config through the adapter, passing 0 as the default value.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class GetLatestGapTimeLambda(
  private val adapter: EventDataAdapter,
) : suspend (CoroutineScope) -> Long {
  override suspend operator fun invoke(scope: CoroutineScope): Long = adapter.getLongConfig("latest_gap_time", 0)
}
