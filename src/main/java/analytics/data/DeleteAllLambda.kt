/*
 * Deletes every stored event row and resets the cached event count to zero, returning null only
 * when storage is absent.
 */
package analytics.data

import com.alsazo.quality.QualityLog
import kotlinx.coroutines.CoroutineScope

internal class DeleteAllLambda(
  private val adapter: EventDataAdapter,
) : suspend (CoroutineScope) -> Unit? {
  override suspend operator fun invoke(scope: CoroutineScope): Unit? {
    val storage = adapter.storage ?: return null
    try {
      storage.database?.eventDao()?.let { dao ->
        dao.deleteAll()
      }
      // Zeroed even when the database or DAO is null and nothing was deleted, but skipped if
      // deleteAll throws.
      storage.eventCount = 0
    } catch (e: Exception) {
      QualityLog.instance.e(message = "deleteAllEventData:${e.message}", code = 2013, extra = "throw exception when delete data ")
    }
    return Unit
  }
}
