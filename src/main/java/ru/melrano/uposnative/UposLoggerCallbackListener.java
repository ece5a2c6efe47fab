/*
 * Defines a one-method Binder callback that carries a log string between processes, in the
 * standard AIDL shape. Stub is the receiving side, which gets calls through onTransact. Proxy is
 * what a caller holds for a remote binder, and it packs each call into a Parcel. asInterface
 * chooses between the two, and a process-wide default implementation can take calls that the
 * remote side does not handle.
 */
package ru.melrano.uposnative;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UposLoggerCallbackListener extends IInterface {
    void onApplicationLog(String applicationLog) throws RemoteException;

    abstract class Stub extends Binder implements UposLoggerCallbackListener {
        /**
         * The call code must be identical in Proxy and onTransact, or the call lands in the
         * default case.
         */
        static final int TRANSACTION_onApplicationLog = 1;
        private static final String DESCRIPTOR = "ru.melrano.uposnative.UposLoggerCallbackListener";
        public static UposLoggerCallbackListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public Stub() {
            // Registering under the descriptor lets queryLocalInterface hand this object straight
            // back to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, a binder from this process gives the Stub itself without
         * marshalling, and any other binder is wrapped in a Proxy.
         */
        public static UposLoggerCallbackListener asInterface(IBinder ibinder) {
            if (ibinder == null) {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
            if (iinterface != null && iinterface instanceof UposLoggerCallbackListener) {
                return (UposLoggerCallbackListener) iinterface;
            }
            return new Proxy(ibinder);
        }

        public static boolean setDefaultImpl(UposLoggerCallbackListener impl) {
            // Once a default is installed, any further call throws. A null impl returns false and
            // installs nothing.
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query, which carries no interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onApplicationLog: {
                    // Rejects a parcel whose token differs from DESCRIPTOR before its string is
                    // read.
                    data.enforceInterface(DESCRIPTOR);
                    onApplicationLog(data.readString());
                    // Marks the reply as exception-free, which the caller's readException
                    // consumes.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Calling side for a binder in another process. Both pooled Parcels are recycled in
         * finally, even if transact throws.
         */
        private static class Proxy implements UposLoggerCallbackListener {
            public static UposLoggerCallbackListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onApplicationLog(String applicationLog) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeString(applicationLog);
                    // When transact reports the call unhandled and a default exists, the default
                    // receives the log and the reply is not read.
                    if (!mRemote.transact(TRANSACTION_onApplicationLog, data, reply, 0) && UposLoggerCallbackListener.Stub.getDefaultImpl() != null) {
                        UposLoggerCallbackListener.Stub.getDefaultImpl().onApplicationLog(applicationLog);
                        return;
                    }
                    // Rethrows on this side any exception that the remote method reported.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null.
     */
    class Default implements UposLoggerCallbackListener {
        @Override
        public void onApplicationLog(String applicationLog) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
