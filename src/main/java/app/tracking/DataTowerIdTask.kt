/*
 * Delivers the stid to an OnDataTowerIdListener in two steps, chosen by which constructor built
 * the task. The check step (kind 0) posts a delivery task to the main looper if PropertyManager
 * already has a non-empty stid. Otherwise it parks the listener in idListeners. The delivery step
 * (kind 1) logs a timing mark and calls the listener with the current stid.
 */
package app.tracking

import android.os.Handler
import android.os.Looper
import app.analytics.core.PropertyManager
import com.alsazo.analytics.OnDataTowerIdListener
import com.alsazo.quality.PerfLogger
import com.alsazo.quality.QualityAction

internal class DataTowerIdTask private constructor(
    private val kind: Int,
    private val listener: OnDataTowerIdListener,
    private val owner: PropertyManager,
) : Runnable {
    /**
     * Argument order (owner, listener) gives kind 0, the check step. The swapped order on the next
     * constructor gives kind 1, the delivery step.
     */
    constructor(owner: PropertyManager, listener: OnDataTowerIdListener) : this(
        0,
        listener,
        owner
    )

    constructor(listener: OnDataTowerIdListener, owner: PropertyManager) : this(
        1,
        listener,
        owner
    )

    override fun run() {
        when (kind) {
            0 -> {
                val manager = owner
                val callBack = listener
                // deliver on the main thread once the id exists, otherwise wait for it
                if (manager.getStid().isNotEmpty()) {
                    Handler(Looper.getMainLooper()).post(
                        DataTowerIdTask(
                            callBack,
                            manager
                        )
                    )
                } else {
                    // The listener waits here until StringCallbackTask kind 1 calls every entry in
                    // idListeners with the new id and then clears the list.
                    manager.idListeners.add(callBack)
                }
            }
            1 -> {
                val callBack = listener
                val manager = owner
                // The end time is recorded before the callback runs, so time spent inside the
                // listener is not counted.
                PerfLogger.record(QualityAction.GETSTIDEND, System.currentTimeMillis())
                callBack.onDataTowerIdCompleted(
                    manager.getStid()
                )
            }
        }
    }
}
