/*
 * Holds the install attribution, which stays "unattr" until updateRefer finds a known ad marker.
 * ReferrerListener callbacks are held back until notifyListeners first runs; after that, new
 * listeners get an answer at once.
 */
package com.valtetor.proxy.utils

import android.os.CountDownTimer
import android.util.Log

object ReferrerTracker {
    val listeners= ArrayList<ReferrerListener>()
    private var referReady:Boolean=false
    var retryTimer: CountDownTimer? =null
    var refer:String ="unattr"
    val instance get() = this
    @JvmName("getTracker") fun getInstance() = this
    var timeoutTimer: CountDownTimer?
        get() = retryTimer
        set(value) { retryTimer = value }
    fun notifyListeners(ref: String) {
        synchronized(listeners){
            referReady=true
            // The range is fixed at the starting size, and removeAt(0) drains the queue in
            // registration order. Each queued listener is therefore called once and removed.
            for(i in 0 until listeners.size){
                listeners.removeAt(0).onReferrer(ref)
            }
        }
    }

    fun updateRefer(ref: String){
        Log.e("referrer_debug","updateRefer==>"+ref)
        // Once set, "attr" is never reset; for example, a referrer containing "gclid=" switches
        // it.
        if(ref.contains("fb4a") || ref.contains("gclid=")
            ||ref.contains("not%20set")||ref.contains("youtubeads")
            ||ref.contains("bytedance")||ref.contains("adjust")||ref.contains("ig4a")){
            refer="attr"
        }
    }

    interface ReferrerListener {
        fun onReferrer(ref:String)
    }

    fun setOnChangeListener(listener: ReferrerListener) {
        if(referReady){
            listener.onReferrer(refer)
        }else{
            listeners.add(listener)
        }
    }
}
