package app.tracking

import app.analytics.core.PropertyManager
import com.alsazo.analytics.utils.NetworkUtil
import monitor.CoreRuntime

/** Keeps #network_type of the common properties current; the change is made on the core queue. */
class NetworkChangeListener(private val manager: PropertyManager) : NetworkUtil.NetworkListener {
    override fun onNetworkChanged(networkType: String) {
        CoreRuntime.get().offer(Runnable {
            if (!manager.disableList.contains("#network_type")) manager.commonProperties["#network_type"] = networkType
        })
    }
}
