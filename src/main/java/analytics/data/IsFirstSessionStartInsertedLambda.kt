/*
 * Reads the "first_session_start_insert_state" boolean with a default of false;
 * SetIsFirstSessionStartInsertedLambda writes the same key.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class IsFirstSessionStartInsertedLambda(
  private val adapter: EventDataAdapter,
) : suspend (CoroutineScope) -> Boolean {
  override suspend operator fun invoke(scope: CoroutineScope): Boolean = adapter.getBooleanConfig("first_session_start_insert_state", false)
}
