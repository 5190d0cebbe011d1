/*
 * Loads the adapter's cached account id from the "account_id" config, but only while the cached
 * value is empty.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class GetAccountIdLambda(
  private val adapter: EventDataAdapter,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    if (adapter.accountId.isEmpty()) {
      adapter.accountId = adapter.getStringConfig("account_id")
    }
  }
}
