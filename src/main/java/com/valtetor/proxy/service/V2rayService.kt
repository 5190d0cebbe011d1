/*
 * Runs the proxy as an Android VPN service. A bound client calls start with candidate servers, and
 * a coroutine probes each one over TCP, handing the first that answers to the native core. setup,
 * reached through V2RayVPNServiceSupportsSet, builds the tun interface and launches tun2socks with
 * the tun descriptor. It then starts speed polling and the countdown and moves the service to the
 * foreground. The state and errorCode fields are shared by every path and pushed to callbacks
 * through broadcast. stop, onRevoke, onDestroy and the error state all go through release, which
 * tears the session down.
 */
package com.valtetor.proxy.service

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.net.VpnService
import android.os.Binder
import android.os.Build
import android.os.DeadObjectException
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.RemoteCallbackList
import android.text.format.Formatter
import android.util.Base64
import android.util.Log

import androidx.core.app.NotificationCompat

import app.aidl.V2rayCallback
import app.aidl.V2rayServiceApi

import com.valtetor.proxy.bean.SpeedStats
import com.valtetor.proxy.bean.V2rayConfig
import com.valtetor.proxy.bean.V2rayCoreConfig
import com.valtetor.proxy.ui.activity.MainActivity
import com.valtetor.proxy.utils.AppLogger
import com.valtetor.proxy.utils.EncryptUtil
import com.valtetor.proxy.utils.MainThreadUtil
import com.xaitech.orange.R

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import libv2ray.Libv2ray
import libv2ray.V2RayPoint
import libv2ray.V2RayVPNServiceSupportsSet

/**
 * One object plays three roles: the VpnService, the V2rayServiceApi that the binder delegates to,
 * and the support object given to Libv2ray.newV2RayPoint, so the core can call protect and setup.
 */
class V2rayService : VpnService(), V2rayServiceApi, V2RayVPNServiceSupportsSet {


    /**
     * Wraps any failure from sendFd. This lets setup report a descriptor handoff failure as 3006,
     * apart from a process launch IOException, which it reports as 3005.
     */
    private class SendFDException(throwable: Throwable) : Exception(throwable)

    /**
     * Created on the first non-VPN bind and reused, so every client gets the same binder.
     */
    private var mBinder: Binder? = null

    private lateinit var mCallbacks: RemoteCallbackList<V2rayCallback>

    private lateinit var v2rayPoint: V2RayPoint //内核封装类

    private lateinit var mSpeedTask: SpeedStatsTask //定时发送速度数据
    internal lateinit var mTimingTask: CountdownHolder//倒计时
    private lateinit var mNotificationManager: NotificationManager //系统通知

    /**
     * 0 stopped, 1 connecting, 2 connected, 3 error. State 3 is only broadcast and never kept,
     * because onStateChange stores 0 right after it.
     */
    private var state: Int = 0 //当前代理状态
    private var errorCode: Int = 201 //错误码
    private var config: V2rayConfig? = null //当前连接的服务器
    /**
     * Together with remainTime this gives getUseTime. For example, total 100000 and remain 40000
     * give a use time of 60000.
     */
    private var totalTime: Long = 0L
    internal var remainTime: Long = 0L


    /**
     * The server probing coroutine. release cancels it, and the loop checks for that before
     * configuring the core.
     */
    private var job: Job? = null

    /**
     * The tun descriptor returned by establish. It is closed and cleared in release.
     */
    private var tunFd: ParcelFileDescriptor? = null

    private var tun2socksProcess: Process? = null

    private var notificationBuilder: NotificationCompat.Builder? = null

    /**
     * When the system binds with the VPN service action, it gets VpnService's own binder. Every
     * other caller gets the app binder.
     */
    override fun onBind(intent: Intent?): IBinder? = if (VpnService.SERVICE_INTERFACE == intent?.action) {
        super.onBind(intent)
    } else {
        mBinder ?: V2rayBinder().also {
            mBinder = it
        }
    }

    override fun onCreate() {
        super.onCreate()
        mCallbacks = RemoteCallbackList()
        v2rayPoint = Libv2ray.newV2RayPoint(this, Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1)//实例化
        // The notification is refreshed only while notificationBuilder is set, that is between an
        // intent_action 1 start and the next other start command. Callbacks always receive the
        // stats.
        mSpeedTask = SpeedStatsTask(v2rayPoint, object : SpeedStatsListener {
            override fun onSpeedStats(speed: SpeedStats) {
                notificationBuilder?.let {
                    val txRate = Formatter.formatFileSize(this@V2rayService, speed.txRate)
                    val rxRate = Formatter.formatFileSize(this@V2rayService, speed.rxRate)
                    val contentText = resources.getString(R.string.notification_speed, txRate, rxRate)
                    val now = System.currentTimeMillis()
                    it.setWhen(now)
                    it.setContentText(contentText)
                    // Id 1 matches startForeground, so each update replaces the foreground
                    // notification instead of adding a new one.
                    mNotificationManager.notify(1, it.build())
                }
                broadcast {
                    it.onSpeedStats(speed)
                }
            }
        })


        //倒计时
        mTimingTask = CountdownHolder(object : TimeListener {
            // The tick saves the remaining time and forwards it. Once it reaches zero or goes
            // below, the whole session is stopped.
            override fun onTimeTick(remainTime: Long) {
                this@V2rayService.remainTime = remainTime
                broadcast {
                    it.onCountDown(remainTime)
                }
                if (remainTime <= 0) {
                    stop()
                }
            }
        })
        mNotificationManager = (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    }

    /**
     * intent_action 1 builds the notification and enters the foreground. Any other value,
     * including a missing extra (0), leaves the foreground and clears the builder, which also
     * stops the speed updates to the notification.
     */
    override fun onStartCommand(intent: Intent, flags: Int, startId: Int): Int {
        when (intent.getIntExtra("intent_action", 0)) {
            1 -> {
                // Stays empty below O, where notification channels do not exist.
                var channelId = ""
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    channelId = "proxy"
                    val name: CharSequence = resources.getString(R.string.app_name)
                    val importance = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        NotificationManager.IMPORTANCE_MIN
                    } else {
                        NotificationManager.IMPORTANCE_LOW
                    }
                    val channel = NotificationChannel("proxy", name, importance)
                    mNotificationManager.createNotificationChannel(channel)
                }
                val mainIntent = Intent(this, MainActivity::class.java)
                mainIntent.action = Intent.ACTION_MAIN
                mainIntent.addCategory(Intent.CATEGORY_LAUNCHER)
                mainIntent.putExtra("started_from_notification", true)
                // FLAG_IMMUTABLE is only applied from M on.
                val flagImmutable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PendingIntent.FLAG_IMMUTABLE
                } else {
                    0
                }
                val launchIntent = PendingIntent.getActivity(this, 1, mainIntent, PendingIntent.FLAG_UPDATE_CURRENT or flagImmutable)
                val builder = NotificationCompat.Builder(this, channelId)
                builder.setSmallIcon(R.mipmap.ic_launcher)
                builder.setContentTitle(resources.getString(R.string.app_name))
                builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
                builder.setCategory(NotificationCompat.CATEGORY_SERVICE)
                builder.setContentIntent(launchIntent)
                notificationBuilder = builder
                // From API 34 a foreground service type must be given, so the system-exempted type
                // is passed there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    startForeground(1, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED)
                } else {
                    startForeground(1, builder.build())
                }
            }

            else -> {
                notificationBuilder = null
                stopForeground(true)
            }
        }
        // The system will not recreate the service with a null intent after killing it.
        return START_NOT_STICKY
    }


    /**
     * A null list becomes empty, so the probe loop does nothing and the attempt ends in state 3
     * with code 3007.
     */
    override fun start(configs: MutableList<V2rayConfig>?) = startConnect(configs.orEmpty())

    fun startConnect(configList: List<V2rayConfig>) {
        // Only the idle state 0 accepts a start. A request made while connecting or connected is
        // ignored.
        if (state != 0) {
            //排除重复请求
            return
        }
        //启动中
        onStateChange(1)
        // Clears whatever a previous session left behind (job, timers, process, core loop, tun)
        // before a new probe begins.
        release()
        job = GlobalScope.launch {
            var selectConfig: V2rayConfig? = null
            AppLogger.log("testServer=>${configList.size}")
            for (config in configList) {
                AppLogger.log("testServer=>${config.server} rank=>${config.rank}")
                var socket: Socket? = null
                var dis: BufferedInputStream? = null
                var dos: BufferedOutputStream? = null
                var isSuccess = false
                // Servers flagged isV2rayServer are probed on 443, and all others on their
                // serverPort.
                val port = if (config.isV2rayServer) 443 else config.serverPort
                try {
                    val bytes = EncryptUtil.encodePassword(config.password)
                    // A password that cannot be encoded is reported and skipped. The continue
                    // still runs the finally block, which closes nothing because no streams exist
                    // yet.
                    if (bytes == null) {
                        broadcast { it.onMessage(config.server, "convert fail") }
                        continue
                    }
                    socket = Socket()
                    //10秒超时
                    socket.connect(InetSocketAddress(config.server, port), 1000 * 10)
                    //10秒超时
                    socket.soTimeout = 1000 * 10
                    dos = BufferedOutputStream(socket.getOutputStream())
                    dis = BufferedInputStream(socket.getInputStream(), 1024)
                    // Sends the encoded bytes, then waits up to the 10 s read timeout for a single
                    // reply byte. A timeout throws and moves on to the next server.
                    dos.write(bytes)
                    dos.flush()
                    //读取返回-1时上报并尝试下一个服务器
                    if (dis.read() == -1 && !config.isV2rayServer) {
                        val extra = Base64.encodeToString(bytes, Base64.DEFAULT)
                        broadcast { it.onMessage(config.server, extra) }
                        continue
                    }
                    selectConfig = config
                    isSuccess = true
                } catch (e: Exception) {
                    e.printStackTrace()
                    broadcast { it.onMessage(config.server, e.toString()) }
                } finally {
                    try {
                        dos?.close()
                    } catch (e1: IOException) {
                        e1.printStackTrace()
                    }
                    try {
                        dis?.close()
                    } catch (e1: IOException) {
                        e1.printStackTrace()
                    }
                    try {
                        socket?.close()
                    } catch (e1: IOException) {
                        e1.printStackTrace()
                    }
                }
                // The first server that passes wins, so the list order sets the priority.
                if (isSuccess) {
                    break
                }
            }

            // If release cancelled this job during probing, for example through stop, the core is
            // not configured.
            if (coroutineContext[Job]?.isActive == false) {
                return@launch
            }
            if (selectConfig == null) {
                //没有可用的服务器
                onStateChange(3, 3007)
                return@launch
            }
            // Saved before the core starts so the state 2 broadcast can report this server.
            config = selectConfig
            val content = V2rayCoreConfig().updateConfig(selectConfig).toJson()
            v2rayPoint.setConfigureFileContent(content)
            // Always uses serverPort, even when the probe used 443.
            v2rayPoint.setDomainName("${selectConfig.server}:${selectConfig.serverPort}")
            v2rayPoint.runLoop(false)
        }
    }

    /**
     * errorCode falls back to 201 when omitted. A non-null only value limits the broadcast to that
     * one callback.
     */
    fun onStateChange(state: Int, errorCode: Int = 201, isRegister: Boolean = false, only: V2rayCallback? = null) {
        this.state = state
        this.errorCode = errorCode
        //此状态下需要关闭服务与进程
        if (state == 3) {
            release()
            this.state = 0
        }
        broadcast(only) {
            when (state) {
                //已停止
                0 -> it.onDisconnected(isRegister, getUseTime())
                //启动中
                1 -> it.onConnecting(isRegister)
                //启动成功
                2 -> {
                    // With no selected server, a connected state is reported to callbacks as
                    // disconnected.
                    config?.let { config ->
                        it.onConnected(isRegister, config, totalTime, remainTime)
                    } ?: it.onDisconnected(isRegister, getUseTime())
                }
                //启动错误
                3 -> it.onError(isRegister, errorCode)
            }
        }
    }

    override fun getUseTime(): Long {
        return totalTime - remainTime
    }

    /**
     * Both counters grow by the same amount, so the use time is unchanged. For example, total
     * 60000 and remain 10000 plus 30000 give 90000 and 40000, and the use time stays 50000.
     */
    override fun addTime(time: Long) {
        totalTime += time
        remainTime += time
        mTimingTask.cancel()
        MainThreadUtil.post(MainThreadTask(this@V2rayService, 0))
        broadcast { it.onTimeAdded(totalTime, remainTime, time) }
    }

    override fun asBinder(): IBinder {
        throw RuntimeException()
    }

    /**
     * Right after registering, the current state is replayed to this callback alone, with
     * isRegister true.
     */
    override fun registerCallback(callback: V2rayCallback?) {
        mCallbacks.register(callback)
        onStateChange(state, errorCode, true, callback)
    }

    /**
     * Tears down resources, drops the foreground, asks to stop, and finally tells callbacks the
     * state is 0.
     */
    override fun stop() {
        release()
        stopForeground(true)
        stopSelf()
        onStateChange(0)
    }

    override fun prepare() = 0L


    /**
     * 通知进程启动VPN
     */
    override fun setup(parameters: String): Long {
        val builder: Builder = Builder()
        builder.setMtu(1500)
        builder.addAddress("26.26.26.1", 30)
        builder.addRoute("0.0.0.0", 0)
        builder.addDnsServer("26.26.26.2")
        builder.addDnsServer("1.1.1.1")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }
        // If establish returns null, for example when VPN permission is not granted, the code
        // skips the block and ends in state 3 with code 3000.
        tunFd = builder.establish()
        tunFd?.let {
            try {
                startTun2socks()
            } catch (e: IOException) {
                e.printStackTrace()
                onStateChange(3, 3005)
                // A return of -1 tells the core that setup failed, and 0 tells it that setup
                // succeeded.
                return -1
            } catch (e: SendFDException) {
                e.printStackTrace()
                onStateChange(3, 3006)
                return -1
            }
            //定时请求速度
            mSpeedTask.run {
                running = true
                txBytes = 0
                rxBytes = 0
                handler.post(runnable)
            }
            totalTime = 2520000L
            remainTime = totalTime
            onStateChange(2, 200)
            MainThreadUtil.post(MainThreadTask(this@V2rayService, 1))
            // Restarts this service with intent_action 1, so onStartCommand builds the
            // notification and enters the foreground.
            val serviceIntent = Intent(this, this::class.java)
            serviceIntent.putExtra("intent_action", 1)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(serviceIntent)
            } else {
                startService(serviceIntent)
            }
            return 0
        }
        onStateChange(3, 3000)
        return -1
    }

    override fun shutdown() = 0L

    /**
     * Called when the VPN permission is withdrawn, and it ends the whole session.
     */
    override fun onRevoke() {
        stop()
    }

    /**
     * 标记socket不受vpn影响
     *
     * @param fd file descriptor
     * @return result
     */
    override fun protect(fd: Long): Boolean {
        // The core hands the descriptor over as a Long, and VpnService.protect takes an Int.
        return protect(fd.toInt())
    }

    override fun onEmitStatus(code: Long, status: String?) = 0L

    override fun onDestroy() {
        mCallbacks.kill()
        release()
        stopForeground(true)
        stopSelf()
        super.onDestroy()
    }

    /**
     * Called before each start, on stop, on the error state and in onDestroy. Each step checks or
     * clears its own resource, so running it again finds nothing left to free.
     */
    private fun release() {
        job?.cancel()
        job = null
        mSpeedTask.run {
            running = false
            handler.removeCallbacks(runnable)
        }
        mTimingTask.cancel()
        tun2socksProcess?.destroy()
        tun2socksProcess = null
        if (v2rayPoint.isRunning) {
            try {
                // stopLoop runs on a Default dispatcher coroutine, off the calling thread. release
                // therefore returns before the core has stopped.
                GlobalScope.launch(Dispatchers.Default) {
                    try {
                        v2rayPoint.stopLoop() //释放内核资源
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
        // tunFd is cleared only when close succeeds.
        try {
            tunFd?.close()
            tunFd = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * 广播传递数据
     *
     * @param only 只传给这一个回调（为空时传给全部）
     * @param action 回调
     */
    @Synchronized
    private fun broadcast(only: V2rayCallback? = null, action: (V2rayCallback) -> Unit) {
        val deadCallbacks: MutableList<V2rayCallback> = ArrayList()
        try {
            val count = mCallbacks.beginBroadcast()
            for (i in 0 until count) {
                val callback = mCallbacks.getBroadcastItem(i)
                try {
                    // Compares by binder, since the same client may be represented by different
                    // callback proxies.
                    if (only == null || callback.asBinder() == only.asBinder()) action(callback)
                } catch (e: DeadObjectException) {
                    deadCallbacks.add(callback)
                }
            }
        } finally {
            mCallbacks.finishBroadcast()
            // Dead callbacks are unregistered only after finishBroadcast, so the list is not
            // changed during the broadcast.
            for (callback in deadCallbacks) {
                mCallbacks.unregister(callback)
            }
        }
    }


    /**
     * tun2socks runs with noBackupFilesDir as its working directory. Its relative sock_path
     * therefore resolves to the same file that sendFd connects to.
     */
    private fun startTun2socks() {
        val cmds = arrayListOf(
            File(applicationContext.applicationInfo.nativeLibraryDir, "libtun2socks.so").absolutePath,
            "--netif-ipaddr", "26.26.26.2",
            "--netif-netmask", "255.255.255.252",
            "--socks-server-addr", "127.0.0.1:10808",
            "--tunmtu", "1500",
            "--sock-path", "sock_path",
            "--enable-udprelay",
            "--loglevel", "notice"
        )
        val pb = ProcessBuilder(cmds)
        pb.directory(noBackupFilesDir)
        // Any IOException from starting the process escapes this method directly, and setup maps
        // it to 3005.
        tun2socksProcess = pb.start()
        try {
            sendFd()
        } catch (e: Exception) {
            throw SendFDException(e)
        }
    }

    /**
     * Retries while tun2socks creates its socket, sleeping 50 shl tries ms. That gives 50, 100,
     * 200, 400, 800, 1600 and 3200 ms, so the seventh failure (tries 6 > 5) is rethrown after
     * about 6.35 s of waiting.
     */
    private fun sendFd() {
        val fd = tunFd!!.fileDescriptor
        val path = File(noBackupFilesDir, "sock_path").absolutePath
        var tries = 0
        while (true) try {
            Thread.sleep(50L shl tries)
            LocalSocket().use { localSocket ->
                localSocket.connect(LocalSocketAddress(path, LocalSocketAddress.Namespace.FILESYSTEM))
                // The tun descriptor goes out as ancillary data with the single byte written next,
                // so at least one byte must be written.
                localSocket.setFileDescriptorsForSend(arrayOf(fd))
                localSocket.outputStream.write(42)
            }
            Log.e("tuntuntun","sendFd")
            return
        } catch (e: java.lang.Exception) {
            if (tries > 5) throw e
            tries += 1
        }
    }


    /**
     * Forwards to the service. getTotalTime and unregisterCallback read the service state directly
     * instead of going through an interface method.
     */
    private inner class V2rayBinder : V2rayServiceApi.V2rayServiceStub() {
        override fun getUseTime(): Long {
            return this@V2rayService.getUseTime()
        }

        override fun stop() {
            this@V2rayService.stop()
        }

        override fun start(config: MutableList<V2rayConfig>?) {
            this@V2rayService.start(config)
        }

        override fun registerCallback(callback: V2rayCallback?) {
            this@V2rayService.registerCallback(callback)
        }

        override fun addTime(delta: Long) {
            this@V2rayService.addTime(delta)
        }

        override fun getTotalTime(): Long {
            return totalTime
        }

        override fun unregisterCallback(callback: V2rayCallback?) {
            mCallbacks.unregister(callback)
        }
    }
}
