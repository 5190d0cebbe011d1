package com.valtetor.proxy.utils

import app.network.StandInRun
import com.valtetor.proxy.viewmodel.user.UserViewModel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

/** A5: a geo-restricted answer to the server list blocks the region (the interceptor's error path). */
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
}
