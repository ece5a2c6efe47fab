/*
 * Defines the Binder callback through which the service delivers a transaction result code and
 * text, and Upos subclasses Stub to receive it. Stub.onTransact decodes the int and the string and
 * calls onTransactionResponse on the receiving object. Proxy does the opposite packing for a
 * caller holding a remote binder. asInterface picks either the local object or a Proxy, and a
 * default implementation can take calls that the remote side leaves unhandled.
 */
package ru.melrano.uposnative;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface UposTspClientCallbackListener extends IInterface {
    void onTransactionResponse(int resultCode, String result) throws RemoteException;

    abstract class Stub extends Binder implements UposTspClientCallbackListener {
        /**
         * The single call code must match between Proxy and onTransact.
         */
        static final int TRANSACTION_onTransactionResponse = 1;
        private static final String DESCRIPTOR = "ru.melrano.uposnative.UposTspClientCallbackListener";
        public static UposTspClientCallbackListener getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }

        public Stub() {
            // Registering under the descriptor lets asInterface return this object itself to
            // callers in the same process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * A null binder gives null, and a local Stub is returned as is. Any other binder is
         * wrapped in a Proxy.
         */
        public static UposTspClientCallbackListener asInterface(IBinder ibinder) {
            if (ibinder == null) {
                return null;
            }
            IInterface iinterface = ibinder.queryLocalInterface(DESCRIPTOR);
            if (iinterface != null && iinterface instanceof UposTspClientCallbackListener) {
                return (UposTspClientCallbackListener) iinterface;
            }
            return new Proxy(ibinder);
        }

        public static boolean setDefaultImpl(UposTspClientCallbackListener impl) {
            // After one successful install, any further call throws. A null impl returns false and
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
                // Answers the framework's descriptor query without checking a token.
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_onTransactionResponse: {
                    data.enforceInterface(DESCRIPTOR);
                    // Java evaluates arguments left to right, so the int is read before the
                    // string. This matches the order Proxy writes them, and swapping the writes
                    // there would misread both values.
                    onTransactionResponse(data.readInt(), data.readString());
                    // Marks the reply as exception-free for the caller's readException.
                    reply.writeNoException();
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

        /**
         * Calling side for a remote binder. Its two pooled Parcels are recycled in finally on
         * every path.
         */
        private static class Proxy implements UposTspClientCallbackListener {
            public static UposTspClientCallbackListener sDefaultImpl;
            private IBinder mRemote;

            Proxy(IBinder iBinder) {
                mRemote = iBinder;
            }

            public IBinder asBinder() {
                return mRemote;
            }

            public void onTransactionResponse(int resultCode, String result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(getInterfaceDescriptor());
                    data.writeInt(resultCode);
                    data.writeString(result);
                    // When the call is reported unhandled and a default exists, the code and text
                    // go to the default and the reply is skipped.
                    if (!mRemote.transact(TRANSACTION_onTransactionResponse, data, reply, 0)
                            && UposTspClientCallbackListener.Stub.getDefaultImpl() != null) {
                        UposTspClientCallbackListener.Stub.getDefaultImpl().onTransactionResponse(resultCode, result);
                        return;
                    }
                    // Rethrows locally any exception that the remote listener reported.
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
    class Default implements UposTspClientCallbackListener {
        @Override
        public void onTransactionResponse(int resultCode, String result) throws RemoteException {
        }

        @Override
        public IBinder asBinder() {
            return null;
        }
    }
}
