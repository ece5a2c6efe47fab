/*
 * Defines the Binder contract of the remote service: send a request string, hand over a log
 * listener, and register or unregister the listener that receives transaction replies. Stub is the
 * receiving side: onTransact decodes each numbered transaction and calls the matching abstract
 * method. Proxy is the calling side: it writes the interface token and arguments into a Parcel and
 * sends them through transact. Listener arguments travel as binders and are rebuilt on the
 * receiving side by the listener types' own asInterface. Upos gets its handle through asInterface
 * and calls doSomething and registerUposClientCallbackListener.
 */
package ru.melrano.uposnative;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UposTspClientAidlInterface extends IInterface {
    void doSomething(String request) throws RemoteException;

    void getApplicationLog(UposLoggerCallbackListener uposLoggerCallbackListener) throws RemoteException;

    void registerUposClientCallbackListener(UposTspClientCallbackListener uposTspClientCallbackListener) throws RemoteException;

    void unregisterUposClientCallbackListener(UposTspClientCallbackListener uposTspClientCallbackListener) throws RemoteException;

    abstract class Stub extends Binder implements UposTspClientAidlInterface {
        /**
         * Codes shared by Proxy and onTransact. A code changed on one side only would reach the
         * wrong method or the default case.
         */
        static final int TRANSACTION_doSomething = 1;
        static final int TRANSACTION_getApplicationLog = 2;
        static final int TRANSACTION_registerUposClientCallbackListener = 3;
        static final int TRANSACTION_unregisterUposClientCallbackListener = 4;
        /**
         * Written as the interface token by every Proxy call and checked by enforceInterface. It
         * is also the key for the local-interface lookup in asInterface.
         */
        private static final String DESCRIPTOR = "ru.melrano.uposnative.UposTspClientAidlInterface";
        public static UposTspClientAidlInterface getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public Stub() {
            // Registering this object under the descriptor lets queryLocalInterface return it
            // directly to callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a binder from this process gives the Stub itself with no
         * marshalling. Any other binder is wrapped in a Proxy.
         */
        public static UposTspClientAidlInterface asInterface(IBinder ibinder) {
            if (ibinder == null) {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
            if (iinterface != null && iinterface instanceof UposTspClientAidlInterface) {
                return (UposTspClientAidlInterface) iinterface;
            }
            return new Proxy(ibinder);
        }

        public static boolean setDefaultImpl(UposTspClientAidlInterface impl) {
            // Only one default can be installed, and a second call after a successful one throws.
            // A null impl returns false, so a later call may still install one.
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
                // Answers the framework's descriptor query, which needs no interface token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_doSomething: {
                    // Rejects a parcel whose token does not match DESCRIPTOR before any argument
                    // is read.
                    data.enforceInterface(DESCRIPTOR);
                    doSomething(data.readString());
                    // Marks the reply as exception-free. The Proxy's readException consumes this
                    // marker.
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_getApplicationLog: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null binder sent by the caller becomes a null listener, because
                    // asInterface returns null for it.
                    getApplicationLog(UposLoggerCallbackListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_registerUposClientCallbackListener: {
                    data.enforceInterface(DESCRIPTOR);
                    registerUposClientCallbackListener(UposTspClientCallbackListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_unregisterUposClientCallbackListener: {
                    data.enforceInterface(DESCRIPTOR);
                    unregisterUposClientCallbackListener(UposTspClientCallbackListener.Stub.asInterface(data.readStrongBinder()));
                    reply.writeNoException();
                    return true;
                }
                default: {
                    // Codes not listed here are left to Binder's own handling.
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Calling-side implementation for a binder in another process. Each method obtains two
         * pooled Parcels and recycles both in finally, even when transact throws.
         */
        private static class Proxy implements UposTspClientAidlInterface {
            /**
             * Process-wide fallback set through Stub.setDefaultImpl and shared by every Proxy
             * instance.
             */
            public static UposTspClientAidlInterface sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void doSomething(String request) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    // The token must come first, because onTransact checks it with
                    // enforceInterface before reading the request string.
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeString(request);
                    // If transact reports the call unhandled and a default is installed, the call
                    // goes to the default and the reply is never read.
                    if (!mRemote.transact(TRANSACTION_doSomething, data, reply, 0) &&
                            UposTspClientAidlInterface.Stub.getDefaultImpl() != null) {
                        UposTspClientAidlInterface.Stub.getDefaultImpl().doSomething(request);
                        return;
                    }
                    // Rethrows on this side an exception that the remote method reported, and
                    // otherwise returns normally after writeNoException.
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void getApplicationLog(UposLoggerCallbackListener uposLoggerCallbackListener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    // A null listener is sent as a null binder, which the receiver turns back into
                    // null.
                    data.writeStrongBinder(uposLoggerCallbackListener != null ? uposLoggerCallbackListener.asBinder() : null);
                    if (!mRemote.transact(TRANSACTION_getApplicationLog, data, reply, 0)
                            && UposTspClientAidlInterface.Stub.getDefaultImpl() != null) {
                        UposTspClientAidlInterface.Stub.getDefaultImpl().getApplicationLog(uposLoggerCallbackListener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void registerUposClientCallbackListener(UposTspClientCallbackListener uposTspClientCallbackListener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    // Passing the listener's binder lets the receiver reach this object through a
                    // Proxy of its own.
                    data.writeStrongBinder(uposTspClientCallbackListener != null ?
                                                   uposTspClientCallbackListener.asBinder() :
                                                   null);
                    if (!mRemote.transact(TRANSACTION_registerUposClientCallbackListener, data, reply, 0)
                            && UposTspClientAidlInterface.Stub.getDefaultImpl() != null) {
                        UposTspClientAidlInterface.Stub.getDefaultImpl().registerUposClientCallbackListener(uposTspClientCallbackListener);
                        return;
                    }
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void unregisterUposClientCallbackListener(UposTspClientCallbackListener uposTspClientCallbackListener)
                    throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    // The listener is encoded exactly as in registerUposClientCallbackListener.
                    data.writeStrongBinder(uposTspClientCallbackListener != null ?
                                                   uposTspClientCallbackListener.asBinder() :
                                                   null);
                    if (!mRemote.transact(TRANSACTION_unregisterUposClientCallbackListener, data, reply, 0) && UposTspClientAidlInterface.Stub.getDefaultImpl() != null) {
                        UposTspClientAidlInterface.Stub.getDefaultImpl().unregisterUposClientCallbackListener(uposTspClientCallbackListener);
                        return;
                    }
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
     * No-op implementation: each method does nothing, and asBinder returns null.
     */
    class Default implements UposTspClientAidlInterface {
        @Override
        public void doSomething(String request) throws RemoteException {
        }

        @Override
        public void getApplicationLog(UposLoggerCallbackListener uposLoggerCallbackListener)
                throws RemoteException {
        }

        @Override
        public void registerUposClientCallbackListener(UposTspClientCallbackListener uposTspClientCallbackListener)
                throws RemoteException {
        }

        @Override
        public void unregisterUposClientCallbackListener(UposTspClientCallbackListener uposTspClientCallbackListener)
                throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
