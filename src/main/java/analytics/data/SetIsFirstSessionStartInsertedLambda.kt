/*
 * Stores the given value under "first_session_start_insert_state", the key
 * IsFirstSessionStartInsertedLambda reads with a default of false.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class SetIsFirstSessionStartInsertedLambda(
  private val adapter: EventDataAdapter,
  private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    adapter.putBoolean("first_session_start_insert_state", value)
  }
}
