package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class IsUploadEnabledLambda(
  private val adapter: EventDataAdapter,
) {
  /**
   * Defaults to true, so upload is on until set false.
   */
  suspend operator fun invoke(scope: CoroutineScope): Boolean = adapter.getBooleanConfig("enable_upload", true)
}
