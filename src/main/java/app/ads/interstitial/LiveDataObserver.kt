package app.ads.interstitial

import androidx.lifecycle.Observer
import com.valtetor.proxy.ad.AdLoadStatus
import com.valtetor.proxy.bean.AdConfig
import dialog.LoadingDialogFragment

/**
 * type 0：广告配置变化回调；其他：加载弹窗接收广告加载结果
 */
class LiveDataObserver(val target: Any?, val type: Int) : Observer<Any?> {
    override fun onChanged(value: Any?) {
        when (type) {
            0 -> {
                // The target must be the manager when type is 0, and a loading dialog for any
                // other type.
                val manager = target as InterstitialAdManager
                val adConfig = value as AdConfig?
                manager.adConfig = adConfig
                // Deliveries after loadConfig() are reported through configLiveData until one
                // carries a config, so a retried load is reported too; true means a config exists.
                if (manager.pendingConfig) {
                    manager.pendingConfig = adConfig == null
                    manager.configLiveData.value = adConfig != null
                }
            }

            else -> {
                val dialog = target as LoadingDialogFragment
                val result = value as AdLoadResult
                // Intermediate LOADING updates keep the dialog open.
                if (result.status == AdLoadStatus.LOADING) return
                dialog.result = result.status === AdLoadStatus.SUCCESS
                // dismissAllowingStateLoss avoids an exception if the host state is already saved.
                dialog.dismissAllowingStateLoss()
                dialog.resultCallback?.invoke(dialog.result)
            }
        }
    }
}
