/*
 * Runs the main proxy screen. It restores the cached server groups, shows the chosen region, gets
 * VPN consent and dispatches connect and disconnect actions to V2rayController. Proxy events and
 * state, the results of three interstitial locations and the region block each go to a
 * MainActivityObserver, told apart by a kind from 0 to 5. Steps that an interstitial may gate pass
 * through reportEvent, which runs MainActionListener either at once or after handleAdResult has
 * shown or skipped the ad.
 */
package com.valtetor.proxy.ui.activity

import android.animation.ValueAnimator
import android.content.Intent
import android.net.VpnService
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.lifecycle.Observer
import ads.InterstitialAdLoader
import ads.NativeAdLoader
import app.ads.interstitial.AdLoadResult
import app.ads.interstitial.InterstitialAdManager
import app.service.ProxyAction
import app.service.V2rayController
import com.google.gson.Gson
import com.valtetor.proxy.ad.AdLoadStatus
import com.valtetor.proxy.ad.NativeAdLifecycleObserver
import com.valtetor.proxy.bean.ServerInfoGroup
import com.valtetor.proxy.bean.V2rayConfig
import com.valtetor.proxy.utils.DeviceUtil
import com.valtetor.proxy.utils.NetworkUtil
import com.valtetor.proxy.utils.PrefsUtil
import com.valtetor.proxy.utils.RegionBlocker
import com.valtetor.proxy.utils.RegionFlagUtil
import com.valtetor.proxy.utils.ReportUtil
import com.valtetor.proxy.utils.TimeFormatter
import com.valtetor.proxy.viewmodel.user.ConfigEvent
import com.valtetor.proxy.viewmodel.user.RefreshAction
import com.valtetor.proxy.viewmodel.user.ServerInfoGroupListType
import com.valtetor.proxy.viewmodel.user.UserViewModel
import com.xaitech.orange.R
import com.xaitech.orange.databinding.ActivityMainBinding
import dialog.ConnectResultDialog
import dialog.DisconnectedResultDialog
import dialog.DisconnectedTipsDialog
import dialog.LoadingDialogFragment
import dialog.SpeedTestDialog

/**
 * The main screen: region, connection state, the Go button and the connected panels. Proxy states
 * and events, ad results and the region block reach it through MainActivityObserver.
 */
class MainActivity : BaseActivity() {

    /**
     * connectFlag and traceId live on the class, so every MainActivity instance shares them;
     * connect sets both before it dispatches ConnectProxy.
     */
    companion object {
        private const val REQUEST_VPN = 1
        /**
         * Milliseconds that registerAdObserver waits for an interstitial, used at the locations
         * that reportEvent does not route through the loading dialog.
         */
        private const val AD_TIMEOUT = 20000L
        private const val NATIVE_LOCATION = "N_main"

        var connectFlag = false
        var traceId: String = ""
    }

    lateinit var mBinding: ActivityMainBinding
    val adManager = InterstitialAdManager()

    /**
     * Time left for the connection: startTimer sets it to 0, and onConnected hands it to the
     * result dialog.
     */
    var remainTime = 0L
    var connectResultDialog: ConnectResultDialog? = null
    var resultDialog: DisconnectedResultDialog? = null
    /**
     * While this is true, taps on Go that would connect are ignored; onConnected clears it.
     */
    var isConnecting = false
    // 1 disconnected, 2 connecting, 3 connected, 4 error
    var currentState = 1
    var progressAnimator: ValueAnimator? = null
    var currentConfig: V2rayConfig? = null
    var currentGroup: ServerInfoGroup? = null
    var pendingDisconnect = false
    /**
     * Source of the connect that is waiting on the VPN consent screen, so that onActivityResult
     * can repeat the call with the same source.
     */
    private var pendingSource = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mBinding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(mBinding.root)

        // New LiveData objects first, so this screen does not get the values of a closed one.
        V2rayController.dispatch(ProxyAction.ReloadProxy)
        V2rayController.eventLiveData.observe(this, MainActivityObserver(this, 0))
        V2rayController.stateLiveData.observe(this, MainActivityObserver(this, 1))
        adManager.observeResult("I_connected", this, MainActivityObserver(this, 2))
        adManager.observeResult("I_disconnect", this, MainActivityObserver(this, 3))
        adManager.observeResult("I_add_time_main", this, MainActivityObserver(this, 4))
        RegionBlocker.allowedState.observe(this, MainActivityObserver(this, 5))
        // Binds to the service, which replays its state with isRegister set.
        V2rayController.dispatch(ProxyAction.BindService)

        // Restores the server groups cached as JSON; with an empty or missing value,
        // UserViewModel.configList keeps what it had.
        val json = PrefsUtil.getString("config_buffer_2", "")
        if (!TextUtils.isEmpty(json)) {
            UserViewModel.configList = Gson().fromJson(json, ServerInfoGroupListType().type)
        }
        // The first group is the default; with no groups, currentGroup stays null and connect
        // returns without doing anything.
        currentGroup = UserViewModel.configList?.firstOrNull()
        refreshServerInfo()
        UserViewModel.dispatch(RefreshAction.RefreshSetting("referrer"))
        UserViewModel.eventLiveData.observe(this, Observer {
            // Refreshed settings change the region only while not connected, so the shown region
            // stays with the live connection.
            if (it is ConfigEvent.RefreshSettingEvent && !it.config.isNullOrEmpty() && currentState != 3) {
                currentGroup = it.config.first()
                refreshServerInfo()
            }
        })
        // observeForever ties these observers to no lifecycle, so they keep receiving after this
        // screen is gone unless they are removed.
        NetworkUtil.networkLiveData.observeForever(UserViewModel.networkObserver)
        V2rayController.stateLiveData.observeForever(UserViewModel.proxyObserver)

        // Every true emission of the ad config calls loadNativeAd again, which adds another
        // observer on the native result.
        adManager.configLiveData.observe(this, Observer { if (it) loadNativeAd() })

        mBinding.tvGo.setOnClickListener { onGoClicked() }
        mBinding.tvAddTime.setOnClickListener { reportEvent("I_add_time_main") }
        mBinding.tvSpeedTest.setOnClickListener { SpeedTestDialog(this).show() }
        mBinding.tvPolicy.setOnClickListener { startActivity(Intent(this, PolicyActivity::class.java)) }
        mBinding.tvFeedback.setOnClickListener { DeviceUtil.sendFeedbackEmail(this) }
        mBinding.tvExit.setOnClickListener { DeviceUtil.exitApp() }

        // From the notification the screen is only shown; a start shows the app-open ad over it.
        if (!intent.getBooleanExtra("started_from_notification", false) && InterstitialAdLoader.canShowSplash) {
            startActivity(Intent(this, SplashActivity::class.java))
        }
    }

    private fun onGoClicked() {
        if (currentState == 3) {
            // When connected, a confirmation dialog comes first, and its callback disconnects
            // behind the I_disconnect interstitial.
            DisconnectedTipsDialog(this) { showDisconnectAd(true) }.show()
        } else if (!isConnecting) {
            connect("click")
        }
    }

    private fun connect(source: String) {
        val group = currentGroup ?: return
        // prepare returns an Intent while the user has not yet granted VPN permission to this app,
        // and null once it is granted; with consent pending, the connect is retried from
        // onActivityResult.
        val consent = VpnService.prepare(this)
        if (consent != null) {
            pendingSource = source
            startActivityForResult(consent, REQUEST_VPN)
            return
        }
        // Each attempt that passes consent gets a new trace id for its start report.
        traceId = ReportUtil.generateTraceId()
        ReportUtil.trackConnectionStart(source, traceId)
        connectFlag = true
        // Builds one config per server of the group, each with the group's code and name and only
        // the server's first port; a group of three servers yields three configs.
        val configs = group.serverList.map {
            V2rayConfig(it.ip, it.port.first(), it.pwd, group.code, group.name, it.rank, it.serverType)
        }
        V2rayController.dispatch(ProxyAction.ConnectProxy(configs))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A declined consent screen ends the attempt with nothing dispatched.
        if (requestCode == REQUEST_VPN && resultCode == RESULT_OK) {
            connect(pendingSource)
        }
    }

    fun connectAgain() {
        pendingDisconnect = false
        connect("reconnect")
    }

    fun refreshServerInfo() {
        // The group wins over the connected config, and with neither the code is empty; for
        // example, with no group and a connected config present, that config's flag and name are
        // shown.
        val code = currentGroup?.code ?: currentConfig?.regionCode ?: ""
        mBinding.ivRegion.setImageResource(RegionFlagUtil.getRegionFlagId(this, code))
        mBinding.tvRegion.text = currentGroup?.name ?: currentConfig?.regionName ?: ""
    }

    /**
     * isRegister is true when the state arrives as a replay after binding, so the result dialog
     * shows only for a connection made now.
     */
    fun onConnected(isRegister: Boolean = false) {
        isConnecting = false
        currentState = 3
        resetProgress()
        mBinding.tvConnectState.setText(R.string.connected)
        mBinding.tvGo.text = ""
        mBinding.ivConnected.visibility = View.VISIBLE
        mBinding.connectingLayout.visibility = View.GONE
        mBinding.connectedPanel.visibility = View.VISIBLE
        mBinding.connectedDetailsPanel.visibility = View.VISIBLE
        mBinding.connectedActionsPanel.visibility = View.VISIBLE
        mBinding.connectStateView.setConnectState(true)
        if (!isRegister) {
            // The dialog's add-time action goes through reportEvent with I_add_time_detail, which
            // uses the loading dialog.
            connectResultDialog = ConnectResultDialog(this, remainTime) { reportEvent("I_add_time_detail") }
            connectResultDialog?.show()
        }
    }

    fun resetProgress() {
        progressAnimator?.cancel()
        progressAnimator = null
    }

    /**
     * The disconnected state starts from a cleared countdown.
     */
    fun startTimer() {
        remainTime = 0
        mBinding.tvAddTimeTips.text = getString(R.string.add_time_tips, TimeFormatter.formatDuration(0))
    }

    /**
     * Runs the step of location after its interstitial, or at once when no ad may be shown there.
     */
    fun reportEvent(location: String) {
        val info = adManager.checkAdInfo(location)
        if (TextUtils.isEmpty(info.adid)) {
            MainActionListener(location, this).handleAction()
        } else if (location == "I_add_time_detail") {
            // This location waits in a loading dialog, and its success flag is turned into an
            // AdLoadResult so that it takes the same path through handleAdResult.
            val dialog = LoadingDialogFragment(info)
            dialog.resultCallback = { success ->
                handleAdResult(AdLoadResult(location, if (success) AdLoadStatus.SUCCESS else AdLoadStatus.FAIL))
            }
            dialog.show(supportFragmentManager, "loading")
        } else {
            // Other locations load in the background; the result is published for the location,
            // where the observers that onCreate registered pick it up.
            adManager.registerAdObserver(AD_TIMEOUT, location, info.adid, this)
        }
    }

    fun handleAdResult(result: AdLoadResult) {
        val listener = MainActionListener(result.adLocation, this)
        when (result.status) {
            AdLoadStatus.SUCCESS -> adManager.showInterstitialAd(result.adLocation, this, listener)
            // Fail and timeout skip the ad but still run the step; other statuses are ignored.
            AdLoadStatus.FAIL, AdLoadStatus.TIMEOUT -> listener.handleAction()
            else -> {}
        }
    }

    fun showDisconnectAd(withAd: Boolean) {
        if (withAd) {
            reportEvent("I_disconnect")
        } else {
            V2rayController.dispatch(ProxyAction.Disconnect)
        }
    }

    private fun loadNativeAd() {
        val info = adManager.checkAdInfo(NATIVE_LOCATION)
        if (TextUtils.isEmpty(info.adid)) return
        // The loader is kept in the shared otherAds map, so one loader per location is reused
        // across calls and activity instances.
        val loader = InterstitialAdManager.otherAds[NATIVE_LOCATION]
            ?: NativeAdLoader(info.adid, NATIVE_LOCATION).also { InterstitialAdManager.otherAds[NATIVE_LOCATION] = it }
        val liveData = adManager.getResultLiveData(NATIVE_LOCATION)
        liveData.observe(this, Observer {
            // Only a success with a ready view replaces what the container shows.
            val adView = if (it.status == AdLoadStatus.SUCCESS) loader.getSmallAdView() else null
            if (adView != null) {
                mBinding.flNativeAd.removeAllViews()
                mBinding.flNativeAd.addView(adView)
            }
        })
        lifecycle.addObserver(NativeAdLifecycleObserver(NATIVE_LOCATION, loader, liveData))
    }
}
