/*
 * Binder IPC plumbing for a callback interface with eight one-way notifications about a proxy
 * connection: text messages, connecting, connected, disconnected, errors, speed statistics,
 * countdown and added time. Stub.asInterface turns an IBinder into either the local object or a
 * Proxy. A Proxy method writes the interface token and its arguments into a Parcel and sends them
 * with a fixed code from 1 to 8, with FLAG_ONEWAY and no reply parcel. In the receiving process
 * Stub.onTransact checks the token, reads the arguments in the same order and calls the matching
 * method, which a subclass of Stub implements. Each Parcelable argument is preceded by an int
 * marker, 1 when present and 0 when null.
 */
package app.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.valtetor.proxy.bean.SpeedStats;
import com.valtetor.proxy.bean.V2rayConfig;

public interface V2rayCallback extends IInterface {
    public static abstract class Stub extends Binder implements V2rayCallback {
        /**
         * Written first in every outgoing parcel and checked by enforceInterface on receipt, so
         * both processes must use this exact string or the call is rejected.
         */
        private static final String DESCRIPTOR = "com.valtetor.proxy.aidl.IV2rayServiceCallback";

        /**
         * Client-side implementation that sends every call across mRemote instead of running it
         * locally.
         */
        public static class Proxy implements V2rayCallback {
            /**
             * Target binder for every transaction; asBinder also returns it.
             */
            public IBinder mRemote;

            public Proxy(IBinder remote) {
                this.mRemote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }

            @Override
            public void onMessage(String name, String message) {
                try {
                    // The parcel comes from a pool; the finally block recycles it whether transact
                    // returns or throws, so it must not be touched after that.
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(Stub.DESCRIPTOR);
                        _data.writeString(name);
                        _data.writeString(message);
                        // When transact reports false and a default implementation exists, the
                        // call is handed to it; getDefaultImpl here always returns null, so every
                        // call ends after transact. No reply parcel is passed because a one-way
                        // call gets no result back.
                        if (this.mRemote.transact(1, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                            return;
                        }
                        Stub.getDefaultImpl().onMessage(name, message);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    // Any throwable, including a RemoteException from transact, is rethrown
                    // unchanged even though the method declares none.
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void onConnecting(boolean isRegister) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // Booleans travel as an int; the receiver treats any nonzero value as
                        // true.
                        _data.writeInt(isRegister ? 1 : 0);
                        if (this.mRemote.transact(2, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                            return;
                        }
                        Stub.getDefaultImpl().onConnecting(isRegister);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void onConnected(boolean isRegister, V2rayConfig config, long totalTime, long remainTime) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // Write order must match case 3 in onTransact: flag, null marker, config,
                        // totalTime, remainTime.
                        _data.writeInt(isRegister ? 1 : 0);
                        if (config != null) {
                            _data.writeInt(1);
                            // The receiver rebuilds the object with V2rayConfig.CREATOR, so its
                            // field layout must match what writeToParcel writes.
                            config.writeToParcel(_data, 0);
                        } else {
                            _data.writeInt(0);
                        }
                        _data.writeLong(totalTime);
                        _data.writeLong(remainTime);
                        if (this.mRemote.transact(3, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                            return;
                        }
                        Stub.getDefaultImpl().onConnected(isRegister, config, totalTime, remainTime);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void onDisconnected(boolean isRegister, long useTime) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(Stub.DESCRIPTOR);
                        _data.writeInt(isRegister ? 1 : 0);
                        // Case 4 reads the flag int first and then this long, so this order is
                        // fixed.
                        _data.writeLong(useTime);
                        if (this.mRemote.transact(4, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                            return;
                        }
                        Stub.getDefaultImpl().onDisconnected(isRegister, useTime);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void onError(boolean isRegister, int errorCode) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(Stub.DESCRIPTOR);
                        _data.writeInt(isRegister ? 1 : 0);
                        // Code 5 reads these two ints as flag then error code.
                        _data.writeInt(errorCode);
                        if (this.mRemote.transact(5, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                            return;
                        }
                        Stub.getDefaultImpl().onError(isRegister, errorCode);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void onSpeedStats(SpeedStats stats) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // Same null marker scheme as the config in onConnected; case 6
                        // reads it back.
                        if (stats != null) {
                            _data.writeInt(1);
                            // Read back by SpeedStats.CREATOR in case 6, which must expect the
                            // same layout.
                            stats.writeToParcel(_data, 0);
                        } else {
                            _data.writeInt(0);
                        }
                        if (this.mRemote.transact(6, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                            return;
                        }
                        Stub.getDefaultImpl().onSpeedStats(stats);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void onCountDown(long remainTime) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // The only argument; case 7 reads one long.
                        _data.writeLong(remainTime);
                        if (this.mRemote.transact(7, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                            return;
                        }
                        Stub.getDefaultImpl().onCountDown(remainTime);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            @Override
            public void onTimeAdded(long totalTime, long remainTime, long addedTime) {
                try {
                    Parcel _data = Parcel.obtain();
                    try {
                        _data.writeInterfaceToken(Stub.DESCRIPTOR);
                        // Case 8 reads these three longs in this order, so swapping any two would
                        // swap the values on the other side.
                        _data.writeLong(totalTime);
                        _data.writeLong(remainTime);
                        _data.writeLong(addedTime);
                        if (this.mRemote.transact(8, _data, null, IBinder.FLAG_ONEWAY) || Stub.getDefaultImpl() == null) {
                            return;
                        }
                        Stub.getDefaultImpl().onTimeAdded(totalTime, remainTime, addedTime);
                    } finally {
                        _data.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            // Rethrows checked exceptions such as RemoteException without declaring them
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to T is erased at runtime, so the original throwable leaves unchanged;
                // the RuntimeException return type lets callers write throw sneakyThrow(...) and
                // end the method for the compiler.
                throw (T) thrown;
            }
        }

        public Stub() {
            // Registers this object under DESCRIPTOR so that queryLocalInterface in asInterface
            // finds it when caller and callee share a process, and no Proxy is created.
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Null gives null, a binder registered locally under DESCRIPTOR is cast and used directly,
         * and any other binder is wrapped in a new Proxy that sends calls across processes.
         */
        public static V2rayCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin == null || !(iin instanceof V2rayCallback)) {
                return new Proxy(obj);
            }
            return (V2rayCallback) iin;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the interface name; it skips the switch and is
            // answered below by writing DESCRIPTOR to the reply.
            if (code != IBinder.INTERFACE_TRANSACTION) {
                // Stays null unless case 6 finds a nonzero marker, so a null sent by the Proxy
                // arrives as null.
                SpeedStats stats = null;
                V2rayConfig config;
                boolean flag;
                switch (code) {
                    case 1:
                        // Every case checks the token before reading arguments, so a parcel
                        // written for another interface is refused before its data is read.
                        data.enforceInterface(DESCRIPTOR);
                        // Java evaluates arguments left to right, so the first string read is the
                        // name and the second the message.
                        onMessage(data.readString(), data.readString());
                        return true;
                    case 2:
                        data.enforceInterface(DESCRIPTOR);
                        onConnecting(data.readInt() != 0);
                        return true;
                    case 3:
                        data.enforceInterface(DESCRIPTOR);
                        flag = data.readInt() != 0;
                        // A nonzero marker means the config object follows; zero means it was null
                        // and nothing else was written for it.
                        if (data.readInt() != 0) {
                            config = V2rayConfig.CREATOR.createFromParcel(data);
                        } else {
                            config = null;
                        }
                        // Java evaluates arguments left to right, so the first readLong is totalTime and
                        // the second remainTime, matching the write order.
                        onConnected(flag, config, data.readLong(), data.readLong());
                        return true;
                    case 4:
                        data.enforceInterface(DESCRIPTOR);
                        flag = data.readInt() != 0;
                        // The flag goes into a local first so the int is read before the long,
                        // matching the write order.
                        onDisconnected(flag, data.readLong());
                        return true;
                    case 5:
                        data.enforceInterface(DESCRIPTOR);
                        flag = data.readInt() != 0;
                        // The second int is the error code.
                        onError(flag, data.readInt());
                        return true;
                    case 6:
                        data.enforceInterface(DESCRIPTOR);
                        if (data.readInt() != 0) {
                            stats = SpeedStats.CREATOR.createFromParcel(data);
                        }
                        onSpeedStats(stats);
                        return true;
                    case 7:
                        data.enforceInterface(DESCRIPTOR);
                        onCountDown(data.readLong());
                        return true;
                    case 8:
                        data.enforceInterface(DESCRIPTOR);
                        // Read into locals in write order: total, remaining, then added time.
                        long totalTime = data.readLong();
                        long remainTime = data.readLong();
                        long addedTime = data.readLong();
                        onTimeAdded(totalTime, remainTime, addedTime);
                        return true;
                    default:
                        // Codes this interface does not define go to Binder's default handling.
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString(DESCRIPTOR);
            return true;
        }

        /**
         * Always returns null here, so the fallback branches in Proxy never run.
         */
        public static V2rayCallback getDefaultImpl() {
            return null;
        }
    }

    /**
     * In the receiving process these methods run from onTransact; Proxy implements them by sending
     * the matching code.
     */
    void onConnected(boolean isRegister, V2rayConfig config, long totalTime, long remainTime);

    void onMessage(String name, String message);

    void onCountDown(long remainTime);

    void onDisconnected(boolean isRegister, long useTime);

    void onConnecting(boolean isRegister);

    /**
     * Stats may be null when the sender passed null.
     */
    void onSpeedStats(SpeedStats stats);

    void onError(boolean isRegister, int errorCode);

    void onTimeAdded(long totalTime, long remainTime, long addedTime);
}
