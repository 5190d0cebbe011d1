/*
 * Persists the given time value under "latest_net_time", the key GetLatestNetTimeLambda reads back
 * with a default of 0.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class SetLatestNetTimeLambda(
  private val adapter: EventDataAdapter,
  private val timeMillis: Long,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    adapter.putLong("latest_net_time", timeMillis)
  }
}
