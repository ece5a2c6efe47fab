/*
 * Binds to a remote service through AIDL and turns its asynchronous replies into blocking request
 * calls. onCreate starts the bind, and once connected the interface is stored and a callback
 * listener is registered with the service. execute sends a request while holding the listener's
 * monitor, then waits up to sixty seconds for onTransactionResponse to store the code and text and
 * notify it. All state is static, so every caller shares one connection, one listener and one
 * latest reply.
 */
package ru.melrano.upos;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import ru.melrano.uposnative.UposTspClientAidlInterface;
import ru.melrano.uposnative.UposTspClientCallbackListener;

public class Upos {

    private final static String TAG = "[UPOS]";

    /**
     * These are shared static state. execute() resets both before each request, and the callback
     * overwrites them with the reply to the latest request.
     */
    private static int transactionCode_;
    private static String transactionResponse_ = "";
    /** Replies the service still owes; a request that stopped waiting leaves its reply owed. */
    private static int pendingReplies;

    public static int getTransactionCode() {
        return transactionCode_;
    }

    public String getTransactionResponse() {
        return transactionResponse_;
    }

    private static UposTspClientAidlInterface uposTspClientAidlInterface;
    private static UposTspClientCallbackListener uposTspClientCallbackListener;

    private static void registerAdapter() {
        try {
            // Each new connection restarts the count of owed replies at zero.
            pendingReplies = 0;
            uposTspClientCallbackListener = new UposTspClientCallbackListener.Stub() {
                @Override
                public void onTransactionResponse(final int code, final String result) {
                    Log.i(TAG, "onTransactionResponse [" + code + "] " + result);

                    // wakes up execute(), which waits on this listener; the replies owed to requests
                    // that stopped waiting come first and are dropped
                    synchronized (this) {
                        // Example: a request times out with the count at 1, and the next request
                        // raises it to 2. The late first reply drops the count to 1 and is
                        // discarded, and the second reply reaches 0 and is stored.
                        if (--pendingReplies > 0) {
                            return;
                        }
                        transactionCode_ = code;
                        transactionResponse_ = result;
                        notify();
                    }
                }
            };
            uposTspClientAidlInterface.registerUposClientCallbackListener(uposTspClientCallbackListener);
        } catch (RemoteException e) {
            Log.e(TAG, "registerAdapter Ops! " + e.getMessage());
        }
    }

    /**
     * Binding is asynchronous, so execute reports failure until onServiceConnected has stored the
     * interface.
     */
    public static void onCreate(Context context) {
        Log.w(TAG, "onCreate");
        ServiceConnection serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                Log.w(TAG, "onServiceConnected: " + name);
                uposTspClientAidlInterface = UposTspClientAidlInterface.Stub.asInterface(service);
                registerAdapter();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                Log.w(TAG, "onServiceDisconnected: " + name);
                // Clearing the interface makes later execute calls fail at once instead of calling
                // a dead binder.
                uposTspClientAidlInterface = null;
            }
        };
        Intent intent = new Intent(SystemConst.ACTION_AIDL);
        intent.setComponent(new ComponentName(SystemConst.packageName, SystemConst.serviceClassName));
        Log.w(TAG, "onCreate bindService");
        context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static boolean execute(String request) {

        Log.i(TAG, "request: " + request);

        // The interface is read once into a local, so a disconnect between the null check and the
        // call cannot null it mid-request.
        UposTspClientAidlInterface service = uposTspClientAidlInterface;
        boolean success = service != null;
        transactionCode_ = -1;
        transactionResponse_ = "";

        if (success) {
            // The lock is taken before sending, and the callback locks the same listener, so no
            // reply can be stored until wait releases the monitor.
            synchronized (uposTspClientCallbackListener) {
                try {
                    service.doSomething(request);
                    // The count rises only after the send returns, so a RemoteException leaves it
                    // unchanged.
                    pendingReplies++;
                    // Waits 60000 ms. On timeout the code stays at the -1 set above, so success is
                    // false.
                    uposTspClientCallbackListener.wait(60*1000);
                    // Only result code 0 counts as success.
                    success = transactionCode_ == 0;
                } catch (RemoteException | InterruptedException e) {
                    Log.e(TAG, "Ops! " + e.getMessage());
                    success = false;
                }
            }
        } else {
            Log.e(TAG, "service is disconnected!");
        }
        Log.d(TAG, "execute " + (success ? "success" : "failed!"));
        return success;
    }
}
