/*
 * Deletes a batch of event rows by id through the storage's DAO, then lowers the cached event
 * count by the number of rows deleted.
 */
package analytics.data

import com.alsazo.quality.QualityLog
import kotlinx.coroutines.CoroutineScope

internal class CleanupBatchLambda(
  private val adapter: EventDataAdapter,
  private val ids: List<String>,
) : suspend (CoroutineScope) -> Unit? {
  override suspend operator fun invoke(scope: CoroutineScope): Unit? {
    // Null only when storage is absent; otherwise Unit, even if the delete failed.
    val storage = adapter.storage ?: return null
    try {
      // A null database or DAO skips both the delete and the count update. For example, a count of
      // 5 with 7 rows deleted becomes 0.
      storage.database?.eventDao()?.let { dao ->
        dao.deleteByIds(ids)
      }?.let { deleted ->
        // The count drops by the rows deleted, and never below zero; -1 (not yet read) stays.
        storage.eventCount = storage.eventCount.let { count -> if (count > 0) maxOf(count - deleted, 0) else count }
      }
    } catch (e: Exception) {
      QualityLog.instance.e(message = e.message, code = 2013, extra = "throw exception when delete data ")
    }
    return Unit
  }
}
