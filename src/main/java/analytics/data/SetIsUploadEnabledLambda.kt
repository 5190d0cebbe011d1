/*
 * Stores the given value under "enable_upload", the flag IsUploadEnabledLambda reads with a
 * default of true.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class SetIsUploadEnabledLambda(
  private val adapter: EventDataAdapter,
  private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    adapter.putBoolean("enable_upload", value)
  }
}
