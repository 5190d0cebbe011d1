/*
 * Returns the "stid" string config from the adapter; SetStIdIfNeededLambda writes this key.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class GetStIdLambda(
  private val adapter: EventDataAdapter,
) : suspend (CoroutineScope) -> String {
  override suspend operator fun invoke(scope: CoroutineScope): String = adapter.getStringConfig("stid")
}
