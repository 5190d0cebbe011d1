/*
 * Stores the given value under "app_install_insert_state", the key IsAppInstallInsertedLambda
 * reads with a default of false.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class SetIsAppInstallInsertedLambda(
  private val adapter: EventDataAdapter,
  private val value: Boolean,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    adapter.putBoolean("app_install_insert_state", value)
  }
}
