/*
 * Applies a string id to PropertyManager, with the action chosen by kind. Kind 0 queues the
 * account id for storage and sets #acid. Kind 1 passes the id to every parked stid listener and
 * clears the list. Any other kind queues the stid for storage when an event store exists, then
 * sets #stid. The two-argument constructor always gives kind 0.
 */
package app.tracking

import analytics.data.EventDataAdapter
import analytics.data.SetAccountIdLambda
import analytics.data.SetStIdIfNeededLambda
import app.analytics.core.PropertyManager
import app.taskqueue.asyncSequential
import app.taskqueue.launchSequential
import monitor.TaskScheduler

internal class StringCallbackTask(
    private val owner: PropertyManager,
    private val value: String,
    private val kind: Int,
) : Runnable {
    constructor(value: String, owner: PropertyManager) : this(owner, value, 0)

    override fun run() {
        when (kind) {
            0 -> {
                val acid = value
                val manager = owner
                val dao = EventDataAdapter.getInstance()
                // Storage is only queued here, while #acid is set right away. In-memory properties
                // can therefore show the new account before the store does.
                TaskScheduler.get().launchSequential(SetAccountIdLambda(dao, acid))
                manager.userProperties.put("#acid", acid)
            }
            1 -> {
                val manager = owner
                val id = value
                for (stIdCallback in manager.idListeners) {
                    stIdCallback.onDataTowerIdCompleted(id)
                }
                // Clearing after delivery means each parked listener is called once. Later
                // requests go through DataTowerIdTask again.
                manager.idListeners.clear()
            }
            else -> {
                val manager = owner
                val id = value
                val adapter: EventDataAdapter? = manager.eventStore
                // Without eventStore the stid is kept only in memory, not persisted.
                if (adapter != null) {
                    TaskScheduler.get().asyncSequential(
                        SetStIdIfNeededLambda(
                            adapter,
                            id
                        )
                    )
                }
                manager.userProperties.put("#stid", id)
            }
        }
    }
}
