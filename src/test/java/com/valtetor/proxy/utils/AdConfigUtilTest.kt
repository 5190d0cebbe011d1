package com.valtetor.proxy.utils

import app.ads.interstitial.InterstitialAdManager
import app.network.StandInRun
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

/** The ad config from api.example reaches InterstitialAdManager. */
@RunWith(RobolectricTestRunner::class)
class AdConfigUtilTest {
    private lateinit var server: StandInServer

    @Before
    fun up() { server = StandInRun.start() }

    @After
    fun down() = server.stop()

    @Test
    fun servedLimitsReachTheManager() {
        AdConfigUtil.loading = false // as at a process start: nothing loaded yet
        AdConfigUtil.configLoaded = false
        val manager = InterstitialAdManager()
        // Polls until configLiveData holds true, so the asserts below read a loaded adConfig.
        StandInRun.await("the ad config") { manager.configLiveData.value == true }
        assertEquals(30, manager.adConfig!!.globalSetting!!.showCount)
        val info = manager.checkAdInfo("I_connected")
        assertEquals("standin-connected", info.adid)
        // The served placement must not be over its limit.
        assertFalse(info.isLimit)
    }
}
