package analytics.data

import com.alsazo.quality.QualityLog
import kotlinx.coroutines.CoroutineScope

internal class CleanupBatchLambda(
  private val adapter: EventDataAdapter,
  private val ids: List<String>,
) {
  suspend operator fun invoke(scope: CoroutineScope): Unit? {
    // Returns null only when storage is absent; otherwise Unit, even after a failed delete.
    val storage = adapter.storage ?: return null
    try {
      storage.database?.sessionDao()?.let { dao ->
        dao.deleteByIds(ids)
      }
      // The count drops by one per batch, not per id, and never below zero.
      storage.eventCount = storage.eventCount.let { count -> if (count != 0) count - 1 else count }
    } catch (e: Exception) {
      QualityLog.instance.e(message = e.message, code = 2013, extra = "throw exception when delete data ")
    }
    return Unit
  }
}
