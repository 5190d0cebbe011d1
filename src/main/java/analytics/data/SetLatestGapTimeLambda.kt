/*
 * Persists the given time value under "latest_gap_time", the key GetLatestGapTimeLambda reads back
 * with a default of 0.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class SetLatestGapTimeLambda(
  private val adapter: EventDataAdapter,
  private val timeMillis: Long,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    adapter.putLong("latest_gap_time", timeMillis)
  }
}
