package com.valtetor.proxy.viewmodel.user

import androidx.lifecycle.Observer
import app.network.StandInRun
import app.service.ProxyState
import com.google.gson.Gson
import com.valtetor.proxy.bean.ServerInfoGroup
import com.valtetor.proxy.bean.V2rayConfig
import com.valtetor.proxy.utils.NetworkUtil
import com.valtetor.proxy.utils.PrefsUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import standin.server.StandInServer

/** A4/A25: the server list from config.example through UserViewModel, its triggers and the interceptor. */
@RunWith(RobolectricTestRunner::class)
class UserViewModelTest {
    private lateinit var server: StandInServer
    private val events = ArrayList<ConfigEvent>()
    private val observer = Observer<ConfigEvent> { events.add(it) }

    @Before
    fun observe() {
        server = StandInRun.start()
        UserViewModel.isRefreshing = false // a refresh an earlier test's looper dropped
        UserViewModel.eventLiveData.observeForever(observer)
        events.clear() // the value an earlier refresh left
    }

    @After
    fun reset() {
        UserViewModel.eventLiveData.removeObserver(observer)
        server.stop()
    }

    private fun refreshed(): List<ServerInfoGroup>? {
        StandInRun.await("the refresh") { events.isNotEmpty() }
        return (events.single() as ConfigEvent.RefreshSettingEvent).config
    }

    @Test
    fun referrerReady_loadsTheListInServedOrder_andCachesIt() {
        UserViewModel.dispatch(RefreshAction.RefreshSetting("test"))
        val list = refreshed()!!
        assertEquals(listOf("us", "jp", "de"), list.map { it.code })
        assertEquals(listOf(18101, 18104), list[0].serverList[0].port)
        assertEquals(list, UserViewModel.configList)
        val cached: List<ServerInfoGroup> =
            Gson().fromJson(PrefsUtil.getString2("config_buffer_2", ""), ServerInfoGroupListType().type)
        assertEquals(list, cached)
        val query = server.getlistQueries.last()
        assertTrue(query, query.contains("refer=") && query.contains("cnl=gp") && query.contains("isnew="))
    }

    @Test
    fun networkBack_refreshes_andAnEncryptedAnswerGivesTheSameList() {
        server.encrypt = true
        // What NetworkUtil's connectivity callback posts (Robolectric keeps the callback only in the
        // test that first touched NetworkUtil; the program start drives the callback itself).
        NetworkUtil.networkLiveData.value = false
        NetworkUtil.networkLiveData.observeForever(UserViewModel.networkObserver) // as the main screen does
        try {
            assertFalse(UserViewModel.isRefreshing) // a lost network refreshes nothing
            NetworkUtil.networkLiveData.value = true
            assertEquals(listOf("us", "jp", "de"), refreshed()!!.map { it.code })
        } finally {
            NetworkUtil.networkLiveData.removeObserver(UserViewModel.networkObserver)
        }
    }

    @Test
    fun serverErrors_areRetriedThreeTimes_andTheListStays() {
        val kept = UserViewModel.configList
        val cache = PrefsUtil.getString2("config_buffer_2", "")
        val before = server.getlistQueries.size
        server.failGetlist = 4
        UserViewModel.proxyObserver.onChanged(
            ProxyState.ConnectedState(false, V2rayConfig("127.0.0.1", 18101, "standin-us", "us", "United States", 1, 0)))
        assertNull(refreshed())
        assertEquals(before + 4, server.getlistQueries.size)
        assertEquals(kept, UserViewModel.configList)
        assertEquals(cache, PrefsUtil.getString2("config_buffer_2", ""))
    }
}
