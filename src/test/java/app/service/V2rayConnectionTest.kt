/*
 * Drives connect, the connected state and disconnect end to end, with real service binding: tests
 * either dispatch ProxyAction values to V2rayController or click the main screen, and every
 * ProxyState and ProxyEvent the controller's LiveData emit is appended to a list. settle() waits
 * for a final connected or error state, then hands each started service intent to the bound
 * V2rayService by hand; service() finds that service by reflection in the bound-service records of
 * Robolectric's instrumentation. Local echo servers on free ports act as the listed servers, and
 * exchange() sends bytes through VpnDevice to prove that traffic flows. Each teardown disconnects,
 * closes those servers and waits for port 10808 to be free.
 */
package app.service

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.valtetor.proxy.bean.V2rayConfig
import com.valtetor.proxy.service.V2rayService
import com.valtetor.proxy.ui.activity.MainActivity
import com.valtetor.proxy.ui.activity.useAdConfig
import com.valtetor.proxy.utils.PrefsUtil
import com.valtetor.proxy.utils.TimeFormatter
import com.xaitech.orange.R
import dialog.AddTimeSuccessDialog
import dialog.DisconnectedTipsDialog
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowVpnService
import standin.host.VpnDevice
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Connect, connected state and disconnect as the app joins them: the main screen or the actions
 * go to V2rayController, which binds V2rayService; the core (libv2ray stand-in), the tun (VPN
 * device stand-in) and tun2socks (stand-in process) do the rest. The VPN probe is answered here:
 * 16 bytes in, 1 out.
 */
@RunWith(RobolectricTestRunner::class)
class V2rayConnectionTest {
    private lateinit var app: Application
    /**
     * Every state emitted since setUp, in order; settle() and waitFor() read its last element, and
     * only reopen_replaysTheConnectedState clears it.
     */
    private val states = CopyOnWriteArrayList<ProxyState>()
    private val events = CopyOnWriteArrayList<ProxyEvent>()
    /**
     * Sockets opened by server(); tearDown closes them, which makes their accept loops end.
     */
    private val servers = mutableListOf<ServerSocket>()

    @Before
    fun setUp() {
        // With real binding, bindService reaches V2rayService's own onBind, and service() depends
        // on the records this leaves.
        System.setProperty("robolectric.bindRealServices", "true")
        app = RuntimeEnvironment.getApplication()
        // tun2socks is looked for in this directory; tun2socksMissing_is3005 and
        // descriptorNotTaken_is3006 point it somewhere else.
        app.applicationInfo.nativeLibraryDir = System.getProperty("host.dir") + "/native"
        ShadowVpnService.setPrepareResult(null) // consent given
        observe()
    }

    @After
    fun tearDown() {
        // The controller is a singleton that outlives the test, so the connection is dropped and
        // the binding callback is run by hand before the next test.
        V2rayController.dispatch(ProxyAction.Disconnect)
        V2rayController.onServiceDisconnected(null)
        servers.forEach { it.close() }
        // the core stops on another thread: wait until its socks port is free for the next test
        val end = System.currentTimeMillis() + 5000
        // The loop ends as soon as a connect to 10808 fails (nothing is listening any more) or
        // after 5 s; a successful connect means the core still holds the port.
        while (System.currentTimeMillis() < end && runCatching { Socket("localhost", 10808).close() }.isSuccess) Thread.sleep(50)
    }

    private fun observe() {
        // The controller is asked to reload before the observers subscribe.
        V2rayController.dispatch(ProxyAction.ReloadProxy)
        listen()
    }

    private fun listen() {
        // These observeForever subscriptions are never removed, and LiveData hands each new
        // observer its current value at once.
        V2rayController.stateLiveData.observeForever { states += it }
        V2rayController.eventLiveData.observeForever { events += it }
    }

    /** The main screen with its cached list of these servers; no ad may show (no ad config). */
    private fun mainScreen(vararg ports: Int): MainActivity {
        // Each port becomes one server entry with the same host and password, in the JSON form the
        // screen reads from the "config_buffer_2" cache.
        val servers = ports.joinToString(",") { """{"ip":"localhost","port":[$it],"pwd":"pass1234","rank":1,"load":0,"server":0}""" }
        PrefsUtil.putValue("config_buffer_2", """[{"id":"1","name":"United States","code":"us","signal":3,"serverList":[$servers]}]""")
        // A loaded but empty ad config, so no ad activity is started ahead of the connect.
        useAdConfig(null)
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Drops the activities started at launch, so nextStartedActivityForResult in go() returns
        // the VPN consent request.
        shadowOf(main).clearNextStartedActivities()
        listen() // the screen's own LiveData
        return main
    }

    /** Go, then the system's VPN consent given, until connected. */
    private fun go(main: MainActivity): ProxyState {
        // A non-null prepare result makes VpnService.prepare report that consent is still needed,
        // so the Go click starts the consent activity; going back to null before RESULT_OK is
        // delivered lets the next prepare check pass.
        ShadowVpnService.setPrepareResult(Intent())
        main.mBinding.tvGo.performClick()
        val consent = shadowOf(main).nextStartedActivityForResult
        ShadowVpnService.setPrepareResult(null)
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)
        return settle()
    }

    /** A server of the list: answers the probe (16 bytes) with one byte, then echoes. */
    private fun server(answer: Boolean = true): Int {
        // Port 0 lets the system pick a free port.
        val s = ServerSocket(0).also { servers += it }
        thread(isDaemon = true) {
            while (!s.isClosed) {
                // accept throws once tearDown closes the socket, and the loop then breaks.
                val c = runCatching { s.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    c.use {
                        val buf = ByteArray(4096)
                        // With answer=false the connection is closed straight away, unread, so the
                        // probe gets no reply.
                        if (!answer) return@thread
                        // Writes back each chunk as it is read, until read returns 0 or -1.
                        for (n in generateSequence { c.getInputStream().read(buf) }.takeWhile { it > 0 }) c.getOutputStream().write(buf, 0, n)
                    }
                }
            }
        }
        return s.localPort
    }

    /**
     * Binds a free port and releases it at once, so connecting to it is expected to be refused.
     */
    private fun closedPort() = ServerSocket(0).use { it.localPort }

    private fun config(port: Int) = V2rayConfig("localhost", port, "pass1234", "us", "United States", 1, 0)

    /**
     * idleFor moves the looper clock forward by ms and runs the main-looper tasks due by then;
     * with 0 only tasks that are already due run.
     */
    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Polls every 20 ms and runs due main-looper tasks between checks, so posted LiveData values
     * reach the lists; after 20 s it fails and shows the states seen so far.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 20000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out: $states" }
            Thread.sleep(20)
            idle()
        }
    }

    private fun connect(vararg configs: V2rayConfig): ProxyState {
        V2rayController.dispatch(ProxyAction.ConnectProxy(configs.toList()))
        return settle()
    }

    private fun settle(): ProxyState {
        // A registered state is a replay on bind, not the result of this connect, so only an
        // unregistered connected or error state ends the wait.
        waitFor { states.lastOrNull().let { (it is ProxyState.ConnectedState || it is ProxyState.ErrorState) && !it.isRegister } }
        // Once connected, waits until the service's start intent has been recorded before it is
        // delivered.
        if (states.last() is ProxyState.ConnectedState) waitFor { shadowOf(app).peekNextStartedService() != null }
        // the system starts the service in the foreground, as the service asked
        for (i in generateSequence { shadowOf(app).nextStartedService }) service().onStartCommand(i, 0, 1)
        return states.last()
    }

    private fun service(): V2rayService {
        // Reads Robolectric's private fields realBoundServices, records and service; the first
        // record is taken, so V2rayService has to be the only bound service.
        val instr = Shadow.extract<Any>(InstrumentationRegistry.getInstrumentation())
        val records = field(field(instr, "realBoundServices"), "records") as Map<*, *>
        return field(records.values.first()!!, "service") as V2rayService
    }

    /**
     * Walks up the class chain, since the field may be declared in a superclass; error(name) is
     * thrown when no class has it.
     */
    private fun field(o: Any, name: String): Any {
        var c: Class<*>? = o.javaClass
        while (c != null) {
            c.declaredFields.find { it.name == name }?.let { it.isAccessible = true; return it.get(o) }
            c = c.superclass
        }
        error(name)
    }

    /** An app on the phone sends text through the VPN and gets the echo back. */
    private fun exchange(text: String, port: Int): String {
        VpnDevice.send(40000, "localhost", port, text.toByteArray())
        val reply = CompletableFuture<ByteArray>()
        // The blocking receive runs on its own thread so get() can bound it to 10 s; a failed
        // receive completes with no bytes, which gives "".
        thread(isDaemon = true) { reply.complete(runCatching { VpnDevice.receive() }.getOrDefault(ByteArray(0))) }
        return String(reply.get(10, TimeUnit.SECONDS))
    }

    /**
     * Throws NoSuchElementException when no event of type T has been seen.
     */
    private inline fun <reified T> lastEvent() = events.filterIsInstance<T>().last()

    @Test
    fun connect_firstAnsweringServerConnectsWithTheFullTime() {
        val port = server()
        val main = mainScreen(closedPort(), port)
        // The closed port is listed first, so the connect has to skip it and settle on the echo
        // server.
        assertEquals(port, (go(main) as ProxyState.ConnectedState).config.serverPort)
        assertTrue(V2rayController.isConnected)
        idle()
        assertEquals(app.getString(R.string.connected), main.mBinding.tvConnectState.text.toString())
        assertEquals(View.VISIBLE, main.mBinding.connectedPanel.visibility)
        // the full 42 minutes, counting down (the screen's frames move the clock a little)
        assertTrue(service().remainTime in 2519000L..2520000L)
        val tips = app.getString(R.string.add_time_tips, TimeFormatter.formatDuration(service().remainTime))
        assertEquals(tips, main.mBinding.tvAddTimeTips.text.toString())
        // The connect result dialog shows the same tips text as the main screen.
        assertEquals(tips, main.connectResultDialog!!.tvTips.text.toString())
    }

    @Test
    fun addTime_adds30to90MinutesAndSaysHowMany() {
        val main = mainScreen(server())
        go(main)
        idle()
        val before = service().remainTime
        main.mBinding.tvAddTime.performClick()
        idle()
        val dialog = ShadowDialog.getLatestDialog() as AddTimeSuccessDialog
        assertTrue(dialog.addTime in 30..90)
        // The remaining time grows by addTime minutes, give or take 1 s; for example 45 minutes
        // adds 2 700 000 ms.
        assertEquals(dialog.addTime * 60000.0, (service().remainTime - before).toDouble(), 1000.0)
        assertEquals("${dialog.addTime} minutes added", dialog.findViewById<TextView>(R.id.tv_tips)!!.text.toString())
    }

    @Test
    fun connected_speedCountdownAndNotificationFollowTheTraffic() {
        val port = server()
        connect(config(port))
        assertEquals("hello", exchange("hello", port))
        // One second of clock time, so the monitor and countdown report once.
        idle(1000)
        val stats = lastEvent<ProxyEvent.MonitorStatsEvent>().stats
        // "hello" is 5 bytes each way, and over one second the rates equal the totals.
        assertEquals(listOf(5L, 5L, 5L, 5L), listOf(stats.txRate, stats.rxRate, stats.txTotal, stats.rxTotal))
        // One second off 2 520 000 ms (42 minutes) leaves 2 519 000.
        assertEquals(2519000L, lastEvent<ProxyEvent.CountDownEvent>().remainTime)
        val nm = app.getSystemService(NotificationManager::class.java)
        val text = shadowOf(nm).getNotification(1).extras.getCharSequence(Notification.EXTRA_TEXT)
        assertEquals("↑ 5 B ↓ 5 B", text.toString())
    }

    @Test
    fun countdownEnd_stops() {
        connect(config(server()))
        // Moving the clock the whole 2 520 000 ms runs the countdown down to zero; the disconnect
        // state carries that as its duration.
        idle(2520000)
        assertEquals(2520000L, (states.last() as ProxyState.DisconnectState).duration)
    }

    @Test
    fun disconnect_confirmedThenResultShowsRegionDurationAndTotals() {
        val port = server()
        val main = mainScreen(port)
        go(main)
        exchange("hello", port)
        // 5.5 s of clock shows as 00:00:05, so the duration is shown in whole seconds.
        idle(5500)
        main.mBinding.tvGo.performClick()
        (ShadowDialog.getLatestDialog() as DisconnectedTipsDialog).findViewById<View>(R.id.tv_enter).performClick()
        waitFor { states.last() is ProxyState.DisconnectState }
        idle()
        val result = main.resultDialog!!
        fun text(id: Int) = result.findViewById<TextView>(id).text.toString()
        assertEquals(listOf("United States", "00:00:05", "5 B", "5 B"), listOf(R.id.tv_region, R.id.tv_duration, R.id.tv_upload, R.id.tv_download).map(::text))
        assertEquals(app.getString(R.string.disconnected), main.mBinding.tvConnectState.text.toString())
    }

    @Test
    fun reconnect_afterDisconnect() {
        val port = server()
        connect(config(port))
        V2rayController.dispatch(ProxyAction.Disconnect)
        waitFor { states.last() is ProxyState.DisconnectState }
        // A second connect through the same controller and port must reach ConnectedState again
        // and carry traffic.
        assertTrue(connect(config(port)) is ProxyState.ConnectedState)
        assertEquals("again", exchange("again", port))
    }

    @Test
    fun reopen_replaysTheConnectedState() {
        connect(config(server()))
        // Clearing and subscribing again, then BindService: the service has to replay its state
        // exactly once, marked isRegister.
        states.clear()
        observe()
        V2rayController.dispatch(ProxyAction.BindService)
        idle()
        assertTrue((states.single() as ProxyState.ConnectedState).isRegister)
    }

    @Test
    fun revoke_disconnects() {
        connect(config(server()))
        // onRevoke is the system's call when VPN permission is taken away.
        service().onRevoke()
        waitFor { states.last() is ProxyState.DisconnectState }
        assertTrue(!V2rayController.isConnected)
    }

    @Test
    fun noConsent_is3000() {
        // A non-null prepare result with nobody granting consent has to end in error 3000.
        ShadowVpnService.setPrepareResult(android.content.Intent())
        assertEquals(3000, (connect(config(server())) as ProxyState.ErrorState).code)
    }

    @Test
    fun tun2socksMissing_is3005() {
        // An empty directory holds no tun2socks binary.
        app.applicationInfo.nativeLibraryDir = Files.createTempDirectory("lib").toString()
        assertEquals(3005, (connect(config(server())) as ProxyState.ErrorState).code)
    }

    @Test
    fun descriptorNotTaken_is3006() {
        val dir = Files.createTempDirectory("lib").toFile()
        // /bin/true under the tun2socks name starts and exits at once.
        File("/bin/true").copyTo(File(dir, "libtun2socks.so")).setExecutable(true)
        app.applicationInfo.nativeLibraryDir = dir.path
        assertEquals(3006, (connect(config(server())) as ProxyState.ErrorState).code)
    }

    @Test
    fun noServerAnswers_is3007() {
        // One port refuses and the other server closes without a reply, so neither one passes the
        // probe.
        val state = connect(config(closedPort()), config(server(answer = false)))
        assertEquals(3007, (state as ProxyState.ErrorState).code)
    }
}
