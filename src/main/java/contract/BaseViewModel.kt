/*
 * Gives MVI view models one entry point for actions and two LiveData channels, state and event,
 * that subclasses may fill from any thread.
 */
package contract

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.valtetor.proxy.utils.MainThreadUtil

/**
 * MVI 版 baseViewModel
 *
 * 采用liveData的observe的事件驱动方式，状态和事件分别通过 stateLiveData 和 eventLiveData 下发，
 * 不在主线程时切换到主线程再赋值
 */
abstract class BaseViewModel<S : State, E : Event> : ViewModel() {
    var stateLiveData: MutableLiveData<S> = MutableLiveData()
    var eventLiveData: MutableLiveData<E> = MutableLiveData()

    open abstract fun handleAction(action: Action)
    fun dispatch(action: Action) {
        handleAction(action)
    }

    /**
     * LiveData.value may only be set on the main thread, so calls from other threads are handed to
     * the main thread and take effect later, not at once.
     */
    fun postEvent(event: E) {
        if (MainThreadUtil.isMainThread()) {
            this.eventLiveData.value = event
        }else{
            MainThreadUtil.runOnMain(Runnable {
                this.eventLiveData.value = event
            })
        }
    }
    fun postState(state: S) {
        if (MainThreadUtil.isMainThread()) {
            this.stateLiveData.value = state
        } else {
            MainThreadUtil.runOnMain(Runnable {
                this.stateLiveData.value = state
            })

        }
    }
}
