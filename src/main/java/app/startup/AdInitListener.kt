/*
 * Singleton receiver for the Mobile Ads SDK initialization-complete callback; the reported status
 * is not read.
 */
package app.startup

import com.google.android.gms.ads.initialization.InitializationStatus
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener

/**
 * 广告SDK初始化监听
 */
object AdInitListener : OnInitializationCompleteListener {
    override fun onInitializationComplete(status: InitializationStatus) {
        // 初始化完成后无需额外处理
    }
}
