/*
 * Turns values from several observed streams into updates on MainActivity, with the constructor's
 * kind telling which stream an instance serves. Kind 0 takes proxy events and refreshes the
 * countdown, traffic rates and any open dialog; kind 1 takes proxy states, swaps the screen
 * between connecting, connected, disconnected and error layouts, and sends tracking calls; kinds 2
 * to 4 pass ad results to handleAdResult; any other kind takes a Boolean. The activity's
 * currentState keeps a repeated state from redrawing its layout, and on disconnect resultDialog is
 * stored before GetUseTime and GetLastMonitorStats are dispatched, since the use-time and
 * last-stats handlers write only into a held dialog.
 */
package com.valtetor.proxy.ui.activity

import android.animation.ValueAnimator
import android.graphics.Color
import android.text.format.Formatter
import android.view.View
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.lifecycle.Observer
import app.ads.interstitial.AdLoadResult
import app.service.ProxyAction
import app.service.ProxyEvent
import app.service.ProxyState
import app.service.V2rayController
import com.valtetor.proxy.bean.ServerInfoGroup
import com.valtetor.proxy.bean.ServerItem
import com.valtetor.proxy.bean.SpeedStats
import com.valtetor.proxy.utils.AppLogger
import com.valtetor.proxy.utils.ReportUtil
import com.valtetor.proxy.utils.TimeFormatter
import com.valtetor.proxy.viewmodel.user.UserViewModel
import com.xaitech.orange.R
import dialog.AddTimeSuccessDialog
import dialog.DisconnectedResultDialog

/**
 * A value whose type matches no branch is ignored under kinds 0 and 1, while the other kinds cast
 * without checking and throw ClassCastException on any other type.
 */
class MainActivityObserver(private val activity: MainActivity, private val kind: Int) : Observer<Any?> {

    override fun onChanged(it: Any?) {
        when (kind) { 
            0 -> { val self = activity;
                when (it) {
                    is ProxyEvent.CountDownEvent -> {
                        // 更新倒计时
                        self.remainTime = it.remainTime
                        // The raw remaining time was stored on the activity above; here it is
                        // formatted and placed inside the add_time_tips string.
                        val time = TimeFormatter.formatDuration(it.remainTime)
                        val tips = self.resources.getString(R.string.add_time_tips, time)
                        self.mBinding.tvAddTimeTips.text = tips
    
                        // Skipped when connectResultDialog is null, so the countdown only reaches
                        // a dialog the activity currently holds.
                        self.connectResultDialog?.updateCountDown(it.remainTime)
                    }
    
                    is ProxyEvent.MonitorStatsEvent -> {
                        // 更新流量统计
                        val stats = it.stats
                        // Rates are formatted as byte counts with the platform's size units and
                        // then given a "/s" suffix, so a rate reads like "1.2 MB/s".
                        val downloadRate = Formatter.formatFileSize(self, stats.rxRate)
                        val uploadRate = Formatter.formatFileSize(self, stats.txRate)
                        self.mBinding.tvRxRate.text = "$downloadRate/s"
                        self.mBinding.tvTxRate.text =  "$uploadRate/s"
                    }
                    is ProxyEvent.AddTimeEvent  -> {
                        // 显示加时成功弹窗
                        val addTime = it.addTime
                        // A new dialog is built and shown for each AddTimeEvent and no reference
                        // is kept, so two events in a row show two dialogs.
                        val dialog = AddTimeSuccessDialog(self,addTime)
                        dialog.show()
                    }
                    is ProxyEvent.GetUseTimeEvent  -> {
                        // 更新使用时长
                        val usageDuration = it.useTime
                        // Writes only while a result dialog is held; the !! throws if that
                        // dialog's layout has no tv_duration view.
                        self.resultDialog?.let { dialog ->
                            dialog.findViewById<TextView>(R.id.tv_duration)!!.text = TimeFormatter.formatDuration(usageDuration)
                        }
                    }
                    is ProxyEvent.LastMonitorStatsEvent  -> {
                        // 更新总用量
                        val totalStats = it.stats ?: SpeedStats(0, 0, 0, 0)
                        // A null stats value was replaced above by an all-zero SpeedStats, so the
                        // dialog then shows zero for both totals instead of leaving them unset.
                        self.resultDialog?.let { dialog ->
                            val totalUpload = totalStats.txTotal
                            val totalDownload = totalStats.rxTotal
                            dialog.findViewById<TextView>(R.id.tv_upload)!!.text = Formatter.formatFileSize(dialog.context, totalUpload)
                            dialog.findViewById<TextView>(R.id.tv_download)!!.text = Formatter.formatFileSize(dialog.context, totalDownload)
                        }
                    }
                }
            }
            1 -> { val self = activity;
                when (it) {
                    is ProxyState.ConnectingState -> {
                        // isConnecting is set before the guard so it turns true even when the
                        // connecting layout is already showing.
                        self.isConnecting = true
                        // The return leaves onChanged, so a repeated ConnectingState neither
                        // redraws the layout nor starts a second progress animation.
                        if(self.currentState == 2) return   //已经为正在连接状态了
                        self.currentState = 2
    
                        self.mBinding.tvConnectState.setText(R.string.connecting)
                        self.mBinding.tvConnectState.setTextColor(self.resources.getColor(R.color.color_state_text))
                        self.mBinding.ivConnected.visibility = View.INVISIBLE
                        self.mBinding.progressButton.setFillColor(self.resources.getColor(R.color.color_3dce89))
                        self.mBinding.connectingLayout.visibility = View.VISIBLE
                        self.mBinding.connectedPanel.visibility = View.GONE
                        self.mBinding.connectedDetailsPanel.visibility = View.GONE
                        self.mBinding.connectedActionsPanel.visibility = View.GONE
                        self.mBinding.connectStateView.setConnectState(false)
    
                        // 启动进度动画
                        val animator = ValueAnimator.ofInt(0,95).apply {
                            // The value climbs linearly from 0 to 95 over 12 seconds, about 8 per
                            // second, and ends at 95 rather than 100.
                            duration = 12000L
                            interpolator = LinearInterpolator()
                            addUpdateListener(ProgressUpdateListener(self, 0))
                        }
                        animator.start()
                        // Each pass through this branch creates a new animator and overwrites this
                        // reference.
                        self.progressAnimator = animator
                    }
    
                    is ProxyState.ConnectedState -> {
                        //建立连接
                        MainActivity.connectFlag = false
    
                        // Tracking here and the I_connected report below happen only when
                        // isRegister is false; a register connect calls onConnected(true) instead.
                        if(!it.isRegister) {
                            ReportUtil.trackVpnConnected(MainActivity.traceId, it.config.server)
                        }
    
    
                        self.currentConfig =it.config
                        AppLogger.logError("connected=>${self.currentConfig?.server}")
                        // Picks the first group whose server list has an item whose ip equals the
                        // connected server; when none matches or configList is null, currentGroup
                        // keeps its previous value.
                        UserViewModel.configList?.let { configList ->
                            for (group: ServerInfoGroup in configList) {
                                val server: ServerItem? = group.serverList.find { serverItem: ServerItem -> it.config.server == serverItem.ip }
                                if (server != null) {
                                    self.currentGroup= group
                                    break
                                }
                            }
                        }
                        // Runs after currentConfig and currentGroup are updated so the refresh
                        // sees the new server.
                        self.refreshServerInfo()
                        if (it.isRegister){
                            self.onConnected(true)
                        }else{
                            self.reportEvent("I_connected")
                        }
                    }
    
                    is ProxyState.DisconnectState -> {
                        // These two steps run on every DisconnectState, including a repeated one
                        // that the guard below skips.
                        self.isConnecting = false
                        self.refreshServerInfo()
    
                        // Only a change into state 1 resets progress, may show the result dialog,
                        // redraws the idle layout and starts the timer.
                        if(self.currentState != 1) {
                            self.currentState = 1
                            self.resetProgress()
    
                            // The result dialog shows only for a non-register disconnect with no
                            // pending reconnect and a known config. The use time and the last stats
                            // are fetched for it only in that case.
                            if(!it.isRegister && !self.pendingDisconnect) {
                                //通知dialog显示结果
                                self.currentConfig?.let { config -> 
                                    val dialog = DisconnectedResultDialog(self,config)
                                    dialog.show()
                                    // The listener is attached after show(), and the dialog is
                                    // stored before the two dispatches so that the use-time and
                                    // stats handlers find it in resultDialog.
                                    dialog.setOnDismissListener(ResultDialogDismissListener(self, 1))
                                    self.resultDialog = dialog
    
                                    //获取时长与流量
                                    V2rayController.dispatch(ProxyAction.GetUseTime)
                                    V2rayController.dispatch(ProxyAction.GetLastMonitorStats)
                                }
                            }
    
                            self.mBinding.tvConnectState.setText(R.string.disconnected)
                            self.mBinding.tvConnectState.setTextColor(self.resources.getColor(R.color.color_state_text))
                            self.mBinding.ivConnected.visibility = View.INVISIBLE
                            self.mBinding.progressButton.setFillColor(self.resources.getColor(R.color.color_3dce89))
                            self.mBinding.tvGo.setText(R.string.go)
                            self.mBinding.connectingLayout.visibility = View.GONE
                            self.mBinding.connectedPanel.visibility = View.GONE
                            self.mBinding.connectedDetailsPanel.visibility = View.GONE
                            self.mBinding.connectedActionsPanel.visibility = View.GONE
                            self.mBinding.connectStateView.setConnectState(false)
    
                            //开始计时
                            self.startTimer()
                        }
    
                        if(!it.isRegister) {
                            // duration is divided by 1000 with integer truncation, so 65400
                            // becomes 65.
                            ReportUtil.trackVpnDisconnected(it.duration / 1000, MainActivity.traceId)
                        }
    
                        //如果是待处理状态
                        if (self.pendingDisconnect) {
                            // Reconnects whenever pendingDisconnect is set, even when the guard
                            // above skipped the redraw because the state was already 1.
                            self.connectAgain()
                        }
    
                    }
    
                    is ProxyState.ErrorState -> {
                        self.isConnecting = false
                        // State 4 marks the error layout; a repeated error still clears
                        // isConnecting and is still tracked, but the screen is not redrawn.
                        if(self.currentState != 4) {
                            self.currentState = 4
    
                            self.resetProgress()
                            // The error code is inserted into the connect_state_error string, and
                            // the text is drawn red instead of the color_state_text color used by
                            // the other states.
                            val errorMess = self.resources.getString(R.string.connect_state_error, it.code)
                            self.mBinding.tvConnectState.setTextColor(Color.RED)
                            self.mBinding.tvConnectState.text = errorMess
                            self.mBinding.ivConnected.visibility = View.INVISIBLE
                            self.mBinding.progressButton.setFillColor(self.resources.getColor(R.color.color_3dce89))
                            self.mBinding.tvGo.setText(R.string.go)
                            self.mBinding.connectingLayout.visibility = View.GONE
                            self.mBinding.connectedPanel.visibility = View.GONE
                            self.mBinding.connectedDetailsPanel.visibility = View.GONE
                            self.mBinding.connectedActionsPanel.visibility = View.GONE
                            self.mBinding.connectStateView.setConnectState(false)
                        }
    
                        if(!it.isRegister) {
                            // The code is sent as a string, with an empty second argument.
                            ReportUtil.trackConnectionFail("${it.code}","", MainActivity.traceId)
                        }
                    }
                }
    
            }
            // Kinds 2, 3 and 4 are handled the same way, each passing the value to handleAdResult.
            2 -> { val self = activity;self.handleAdResult(it as AdLoadResult) }
            3 -> { val self = activity;self.handleAdResult(it as AdLoadResult) }
            4 -> { val self = activity;self.handleAdResult(it as AdLoadResult) }
            else -> { val self = activity;if(!(it as Boolean)) self.showDisconnectAd(false) }
        }
    }
}
