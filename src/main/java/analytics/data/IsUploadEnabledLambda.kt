/*
 * Reads the "enable_upload" flag. It is the only flag here whose default is true.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class IsUploadEnabledLambda(
  private val adapter: EventDataAdapter,
) : suspend (CoroutineScope) -> Boolean {
  override suspend operator fun invoke(scope: CoroutineScope): Boolean = adapter.getBooleanConfig("enable_upload", true)
}
