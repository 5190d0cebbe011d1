/*
 * Reacts to the install referrer connection. On an OK setup it reads the referrer string into
 * ReferrerTracker. After any setup result, and on disconnection, it stops ReferrerTracker's retry
 * timer. It then releases the queued listeners with whatever refer value is current.
 */
package com.valtetor.proxy.utils

import android.os.RemoteException
import android.util.Log
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerStateListener
import com.android.installreferrer.api.ReferrerDetails

class InstallReferrerHandler constructor(val client: InstallReferrerClient) : InstallReferrerStateListener {

    override fun onInstallReferrerSetupFinished(responseCode: Int) {
        ReferrerTracker.retryTimer?.let{
            it.cancel()
            ReferrerTracker.retryTimer=null
        }
        // Non-OK codes read nothing, so refer keeps its earlier value, which is "unattr" unless it
        // was set before.
        when (responseCode) {
            InstallReferrerClient.InstallReferrerResponse.OK -> {
                // Connection established
                val response: ReferrerDetails
                // A RemoteException leaves refer unchanged, and listeners are still notified
                // below.
                try {
                    response = client.installReferrer
                    ReferrerTracker.updateRefer(response.installReferrer)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }

            }
        }
        ReferrerTracker.retryTimer?.let{
            it.cancel()
            ReferrerTracker.retryTimer=null
        }
        ReferrerTracker.notifyListeners(ReferrerTracker.refer)
    }

    override fun onInstallReferrerServiceDisconnected() {
        Log.e("referrer_debug","onInstallReferrerServiceDisconnected==>")
        ReferrerTracker.retryTimer?.let{
            it.cancel()
            ReferrerTracker.retryTimer=null
        }
        ReferrerTracker.notifyListeners(ReferrerTracker.refer)
    }
}
