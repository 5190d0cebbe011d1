package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class GetStIdLambda(
  private val adapter: EventDataAdapter,
) {
  /**
   * Reads the key that SetStIdIfNeededLambda writes.
   */
  suspend operator fun invoke(scope: CoroutineScope): String = adapter.getStringConfig("stid")
}
