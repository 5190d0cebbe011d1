package com.valtetor.proxy.utils

import app.network.StandInRun
import com.valtetor.proxy.viewmodel.user.RefreshAction
import com.valtetor.proxy.viewmodel.user.UserViewModel
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

/** A2: the Play Store's referrer, read at App.onCreate, is attributed and sent with the server list request. */
@RunWith(RobolectricTestRunner::class)
class ReferrerTrackerTest {
    companion object {
        lateinit var server: StandInServer

        @BeforeClass @JvmStatic
        fun up() {
            System.setProperty("standin.referrer", "utm_source=google&gclid=standin-click")
            server = StandInRun.start()
        }

        @AfterClass @JvmStatic
        fun down() {
            System.clearProperty("standin.referrer")
            server.stop()
        }
    }

    @Test
    fun playStoreReferrer_isAttributed_andReachesTheServerListRequest() {
        val heard = ArrayList<String>()
        StandInRun.await("the referrer") { ReferrerTracker.refer == "attr" }
        ReferrerTracker.setOnChangeListener(object : ReferrerTracker.ReferrerListener {
            override fun onReferrer(ref: String) { heard.add(ref) }
        })
        assertEquals(listOf("attr"), heard)
        val before = server.getlistQueries.size
        UserViewModel.dispatch(RefreshAction.RefreshSetting("referrer"))
        StandInRun.await("the server list request") { server.getlistQueries.size > before && !UserViewModel.isRefreshing }
        assertTrue(server.getlistQueries.last(), server.getlistQueries.last().contains("refer=attr"))
    }
}
