/*
 * Reacts to the splash screen's ad result or config-load flag, with kind choosing which. Under
 * kind 0 a successful ad load cancels the splash animation, then either opens the main screen with
 * adShown set or finishes; a failed load finishes and other statuses do nothing. Under any other
 * kind, true calls onConfigLoaded and false retries config loading.
 */
package com.valtetor.proxy.ui.activity

import androidx.lifecycle.Observer
import app.ads.interstitial.AdLoadResult
import app.service.V2rayController
import com.valtetor.proxy.ad.AdLoadStatus
import com.valtetor.proxy.utils.AdConfigUtil

class SplashObserver(private val activity: SplashActivity, private val kind: Int) : Observer<Any?> {

    override fun onChanged(it: Any?) {
        when (kind) { 
            0 -> { val self = activity;when ((it as AdLoadResult).status) {
                            AdLoadStatus.SUCCESS -> {
                                self.animator?.cancel()
                                // For the I_app_start_connected location the ad path goes on only
                                // while connected, for any other location only while disconnected;
                                // otherwise the activity finishes.
                                val shouldShow =if(self.mAdLocation == "I_app_start_connected"){ V2rayController.isConnected }else{ !V2rayController.isConnected }
                                if( shouldShow ){
                                    self.adShown = true
                                    self.goToMain()
                                }else{
                                    self.finish()
                                }
                            }
                            AdLoadStatus.FAIL -> {
                                self.finish()
                            }
                            else -> {}
                        } }
            else -> { val self = activity;if(!(it as Boolean)){
                        //加载失败
                        if(self.retryCount < 2){
                            // retryCount goes from 0 to 1 to 2, so two retries are made and the
                            // third failure finishes the activity.
                            self.retryCount += 1
                            // Marking the animator listener cancelled keeps the animation's end
                            // from finishing the activity while the retried load runs.
                            self.animatorListener.cancelled = true
                            AdConfigUtil.loadConfig()
                        }else{
                            self.finish()
                        }
                    }else{
                        self.onConfigLoaded()
                    } }
        }
    }
}
