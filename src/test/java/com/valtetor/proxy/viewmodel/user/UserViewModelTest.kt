package com.valtetor.proxy.viewmodel.user

import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.lifecycle.Observer
import app.network.StandInRun
import app.service.ProxyState
import com.google.gson.Gson
import com.valtetor.proxy.bean.ServerInfoGroup
import com.valtetor.proxy.bean.V2rayConfig
import com.valtetor.proxy.ui.activity.MainActivity
import com.valtetor.proxy.utils.PrefsUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import standin.server.StandInServer

/** The server list from config.example through UserViewModel, its triggers and the interceptor. */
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
    fun referrerReady_loadsTheEncryptedListInServedOrder_andCachesIt() {
        server.encrypt = true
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

    /** The system tells its connectivity callbacks that the network is lost or back. */
    private fun network(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
        val state = if (on) NetworkInfo.State.CONNECTED else NetworkInfo.State.DISCONNECTED
        val detail = if (on) NetworkInfo.DetailedState.CONNECTED else NetworkInfo.DetailedState.DISCONNECTED
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detail, ConnectivityManager.TYPE_WIFI, 0, true, state))
        val net = cm.activeNetwork!!
        for (callback in shadowOf(cm).networkCallbacks) if (on) callback.onAvailable(net) else callback.onLost(net)
    }

    // NetworkUtil registers its callback once, with the system of the test that first touches it:
    // instrumentedPackages gives this test a sandbox of its own, where the main screen does. (The
    // encrypt library loads in one sandbox only: the answer here is plain.)
    @Test
    @Config(instrumentedPackages = ["com.valtetor.proxy.viewmodel.user"])
    fun networkBack_refreshes() {
        System.setProperty("robolectric.bindRealServices", "true") // the screen binds the VPN service
        Robolectric.buildActivity(MainActivity::class.java).setup()
        StandInRun.await("the start's refresh") { events.isNotEmpty() && !UserViewModel.isRefreshing }
        events.clear()
        val before = server.getlistQueries.size
        network(false)
        assertFalse(UserViewModel.isRefreshing) // a lost network refreshes nothing
        assertEquals(before, server.getlistQueries.size)
        network(true)
        assertEquals(listOf("us", "jp", "de"), refreshed()!!.map { it.code })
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
