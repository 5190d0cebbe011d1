/*
 * Defines a Binder interface for starting, stopping and timing a V2Ray service, with a stub that
 * unpacks incoming transactions and a proxy that packs outgoing calls. Each call travels under a
 * numbered code: 1 start, 2 stop, 3 addTime, 4 getUseTime, 5 getTotalTime, 6 registerCallback, 7
 * unregisterCallback. Both sides write or check the same interface token first, so the order in
 * which the proxy writes arguments must match the order in which the stub reads them. Only codes 4
 * and 5 send a reply back.
 */
package app.aidl

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import com.valtetor.proxy.bean.V2rayConfig

/**
 * AIDL 服务接口
 */
interface V2rayServiceApi : IInterface {
    /** 启动 V2Ray 服务 */
    fun start(configs: MutableList<V2rayConfig>?)

    /** 停止 V2Ray 服务 */
    fun stop()

    /** 加时 */
    fun addTime(time: Long)

    /** 注册回调接口 */
    fun registerCallback(callback: V2rayCallback?)

    /** 获取已用时长 */
    fun getUseTime(): Long

    /** Binder 端存根类 */
    abstract class V2rayServiceStub : Binder(), V2rayServiceApi {

        companion object {
            /** 默认实现，始终为空。 */
            @JvmStatic
            fun getDefaultImpl(): V2rayServiceApi? = null

            /**
             * Zero flags makes a transaction synchronous, so the caller blocks for the reply,
             * unlike IBinder.FLAG_ONEWAY.
             */
            const val NO_FLAGS = 0

            /** 接口描述符 */
            private const val DESCRIPTOR = "com.valtetor.proxy.aidl.IV2rayService"
        }

        /**
         * Registering this object under the descriptor lets same-process callers receive it
         * directly through queryLocalInterface instead of going through a proxy.
         */
        init {
            attachInterface(this, DESCRIPTOR)
        }

        /** 由服务端实现：获取服务端记录的时长 */
        abstract fun getTotalTime(): Long

        /** 由服务端实现：注销回调接口 */
        abstract fun unregisterCallback(callback: V2rayCallback?)

        override fun asBinder(): IBinder {
            return this
        }

        /**
         * Returns true when a code is handled; any other code goes to Binder's default handling,
         * which deals with the system codes it knows and otherwise returns false.
         */
        override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
            when (code) {
                // Descriptor queries are answered before any token check, since such requests
                // carry no interface token.
                IBinder.INTERFACE_TRANSACTION -> {
                    reply!!.writeString(DESCRIPTOR)
                    return true
                }
            }

            return when (code) {
                1 -> {
                    // enforceInterface throws SecurityException when the caller's token differs,
                    // so a mismatched caller never reaches the service methods.
                    data.enforceInterface(DESCRIPTOR)
                    // Reads the list written by writeTypedList in the proxy; a null list written
                    // there comes back as null.
                    val config = data.createTypedArrayList<V2rayConfig>(V2rayConfig.CREATOR)
                    start(config)
                    true
                }

                2 -> {
                    data.enforceInterface(DESCRIPTOR)
                    stop()
                    true
                }

                3 -> {
                    data.enforceInterface(DESCRIPTOR)
                    val time = data.readLong()
                    addTime(time)
                    true
                }

                4 -> {
                    data.enforceInterface(DESCRIPTOR)
                    val useTime = getUseTime()
                    // The exception marker must come before the value, because the proxy calls
                    // readException before readLong.
                    reply!!.writeNoException()
                    reply.writeLong(useTime)
                    true
                }

                5 -> {
                    data.enforceInterface(DESCRIPTOR)
                    val totalTime = getTotalTime()
                    reply!!.writeNoException()
                    reply.writeLong(totalTime)
                    true
                }

                6 -> {
                    data.enforceInterface(DESCRIPTOR)
                    val callback: V2rayCallback? =
                        V2rayCallback.Stub.asInterface(data.readStrongBinder())
                    registerCallback(callback)
                    true
                }

                7 -> {
                    data.enforceInterface(DESCRIPTOR)
                    val callback: V2rayCallback? =
                        V2rayCallback.Stub.asInterface(data.readStrongBinder())
                    unregisterCallback(callback)
                    true
                }

                else -> {
                    super.onTransact(code, data, reply, flags)
                }
            }
        }

        /** AIDL 接口代理类。 */
        class V2rayServiceProxy(val remote: IBinder) : V2rayServiceApi {
            fun getInterfaceDescriptor(): String {
                return DESCRIPTOR
            }

            override fun asBinder(): IBinder {
                return remote
            }

            /**
             * One-way: the call returns once sent, and the parcel is recycled in finally whether
             * or not transact succeeds.
             */
            override fun start(configs: MutableList<V2rayConfig>?) {
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeTypedList(configs)
                    // transact returns false when the remote does not take the code; only then is
                    // the default implementation tried, and since it is null the call does
                    // nothing.
                    if (remote.transact(1, data, null, IBinder.FLAG_ONEWAY)) {
                        return
                    }
                    getDefaultImpl()?.start(configs)
                } finally {
                    data.recycle()
                }
            }

            override fun stop() {
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    if (remote.transact(2, data, null, IBinder.FLAG_ONEWAY)) {
                        return
                    }
                    getDefaultImpl()?.stop()
                } finally {
                    data.recycle()
                }
            }

            override fun addTime(time: Long) {
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    data.writeLong(time)
                    if (remote.transact(3, data, null, IBinder.FLAG_ONEWAY)) {
                        return
                    }
                    getDefaultImpl()?.addTime(time)
                } finally {
                    data.recycle()
                }
            }

            /**
             * Synchronous: waits for the reply, then readException rethrows any exception the
             * service recorded before the long is read.
             */
            override fun getUseTime(): Long {
                val data = Parcel.obtain()
                val reply = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    if (!remote.transact(4, data, reply, NO_FLAGS)) {
                        if (getDefaultImpl() != null) {
                            return getDefaultImpl()!!.getUseTime()
                        }
                    }
                    reply.readException()
                    return reply.readLong()
                } finally {
                    // Both parcels go back to the pool on every path, including when readException
                    // throws.
                    reply.recycle()
                    data.recycle()
                }
            }

            override fun registerCallback(callback: V2rayCallback?) {
                val data = Parcel.obtain()
                try {
                    data.writeInterfaceToken(DESCRIPTOR)
                    // The safe call writes a null binder for a null callback instead of throwing.
                    data.writeStrongBinder(callback?.asBinder())
                    if (remote.transact(6, data, null, IBinder.FLAG_ONEWAY)) {
                        return
                    }
                    getDefaultImpl()?.registerCallback(callback)
                } finally {
                    data.recycle()
                }
            }
        }

    }
}
