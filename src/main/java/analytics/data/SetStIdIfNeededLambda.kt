/*
 * Writes the given id under "stid" only when the stored value is empty, so a non-empty stored id
 * is never overwritten by later calls.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class SetStIdIfNeededLambda(
  private val adapter: EventDataAdapter,
  private val stId: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    if (adapter.getStringConfig("stid").isEmpty()) {
      adapter.putString("stid", stId)
    }
  }
}
