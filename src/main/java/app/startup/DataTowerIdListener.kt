/*
 * Once the analytics SDK delivers its DataTower ID, the ID is logged and registered as an identity
 * link with the Kochava tracker, and only then is the tracker started with the application
 * context.
 */
package app.startup

import com.kochava.tracker.Tracker
import com.valtetor.proxy.App
import com.valtetor.proxy.utils.AppLogger
import com.alsazo.analytics.OnDataTowerIdListener

/**
 * DataTower ID 获取回调：关联 ID 并启动 Kochava
 */
class DataTowerIdListener(val app: App) : OnDataTowerIdListener {
    override fun onDataTowerIdCompleted(dataTowerId: String) {
        AppLogger.logDebug("DataTowerId: $dataTowerId")
        // Kochava SDK初始化
        Tracker.getInstance().registerIdentityLink("#stid", dataTowerId)
        Tracker.getInstance().startWithAppGuid(app.applicationContext, "YOUR_KOCHAVA_APP_GUID")
    }

}
