/*
 * Receives event data as a string, stores it in the shared infoHolder, and sends it through the
 * manager unless it is empty or "[]". The send result goes into successFlag. Any exception
 * increments retryCount, resets the upload and reports quality error 3001.
 */
package app.analytics.core

import com.alsazo.quality.QualityLog
import kotlin.jvm.internal.Ref

internal class UploadResultHandler(
    private val infoHolder: Ref.ObjectRef<String>,
    private val successFlag: Ref.BooleanRef,
    private val manager: EventUploadManager
) : Function1<String, Unit> {
    override fun invoke(p1: String) {
        onInfoReceived(p1)
    }
    fun onInfoReceived(info: String) {
        try {
            infoHolder.element = info
            if (info.length > 0 && info != "[]") {
                successFlag.element = manager.sendMessage(info, manager.adapter)
            }
        } catch (e: Exception) {
            manager.retryCount++
            manager.resetUpload()
            QualityLog.instance.logger().report(3001, e.message, "throw exception when send meassage to upload data ", QualityLog.LEVEL_ERROR)
        }
    }
}
