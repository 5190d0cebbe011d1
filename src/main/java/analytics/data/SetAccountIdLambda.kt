/*
 * Updates the cached account id and persists it under "account_id". Both steps are skipped when
 * the new id equals the cached one, so no redundant write occurs.
 */
package analytics.data

import kotlinx.coroutines.CoroutineScope

internal class SetAccountIdLambda(
  private val adapter: EventDataAdapter,
  private val accountId: String,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    if (adapter.accountId == accountId) return
    adapter.accountId = accountId
    adapter.putString("account_id", accountId)
  }
}
