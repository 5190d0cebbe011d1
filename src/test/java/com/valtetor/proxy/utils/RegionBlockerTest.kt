package com.valtetor.proxy.utils

import app.network.StandInRun
import com.valtetor.proxy.viewmodel.user.UserViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.server.StandInServer

/** A geo-restricted answer to the server list (the interceptor's error path) or the phone's country blocks the region. */
@RunWith(RobolectricTestRunner::class)
class RegionBlockerTest {
    private lateinit var server: StandInServer

    @Before
    fun up() { server = StandInRun.start().apply { geoRestricted = true } }

    @After
    fun down() {
        server.stop()
        RegionBlocker.allowedState.value = true // later tests' screens start unblocked
    }

    @Test
    fun geoRestrictedAnswer_blocksTheRegion_withoutRetrying() {
        UserViewModel.isRefreshing = false // a refresh an earlier test's looper dropped
        val before = server.getlistQueries.size
        UserViewModel.refreshProxySetting("test")
        StandInRun.await("the blocked state") { RegionBlocker.allowedState.value == false }
        StandInRun.await("the refresh") { !UserViewModel.isRefreshing }
        assertEquals(before + 1, server.getlistQueries.size)
    }

    // instrumentedPackages gives this test a sandbox of its own, so RegionBlocker's one-time
    // check runs anew, on a phone set to China.
    @Test
    @Config(qualifiers = "zh-rCN", instrumentedPackages = ["com.valtetor.proxy.utils"])
    fun chineseOsCountry_blocksTheRegion_atFirstUse() {
        assertEquals(false, RegionBlocker.allowedState.value)
    }
}
