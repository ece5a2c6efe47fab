package ru.melrano.upos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import ru.melrano.uposnative.UposLoggerCallbackListener;
import ru.melrano.uposnative.UposTspClientAidlInterface;
import ru.melrano.uposnative.UposTspClientCallbackListener;
import ru.melrano.uposnative.aidl.UposTspClientAidlService;

@RunWith(RobolectricTestRunner.class)
public class UposTest {

    private final UposTspClientAidlService standIn = Robolectric.setupService(UposTspClientAidlService.class);
    private final IBinder service = standIn.onBind(null);

    @Test
    public void executeAnswersOnceBound() throws Exception {
        assertFalse(Upos.execute("{}"));

        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(SystemConst.ACTION_AIDL)
                .setComponent(new ComponentName(SystemConst.packageName, SystemConst.serviceClassName));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service);
        Upos.onCreate(app);
        // Robolectric delivers onServiceConnected through the main looper, so until it idles Upos
        // has no binder.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(Upos.execute("{\"Amount\":100}"));
        assertEquals(0, Upos.getTransactionCode());
        assertEquals("{\"Amount\":100,\"Number\":1}", new Upos().getTransactionResponse());

        assertFalse(Upos.execute("not json"));
        assertNotEquals(0, Upos.getTransactionCode());

        // The reply to a request that stopped waiting comes while the next one waits, and goes to neither.
        // A listener that registers after Upos's holds each reply there until it is let go.
        Semaphore heard = new Semaphore(0), letGo = new Semaphore(0);
        UposTspClientAidlInterface.Stub.asInterface(service).registerUposClientCallbackListener(
                new UposTspClientCallbackListener.Stub() {
                    @Override
                    public void onTransactionResponse(int resultCode, String result) {
                        heard.release();
                        letGo.acquireUninterruptibly();
                    }
                });
        FutureTask<Boolean> next = new FutureTask<>(() -> Upos.execute("{\"n\":2}"));
        Thread thread = new Thread(next);
        synchronized (standIn) {
            Thread.currentThread().interrupt();
            assertFalse(Upos.execute("not json either"));
            thread.start();
            // Release the monitor only once the second execute is in its timed wait.
            while (thread.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(10);
            }
        }
        heard.acquire();
        // The stale reply carried code 1, yet the code is still -1.
        assertEquals(-1, Upos.getTransactionCode());
        // One permit frees the stale reply's listener call, and the other lets the second reply's
        // call pass without blocking.
        letGo.release(2);
        assertTrue(next.get());
        assertEquals("{\"n\":2,\"Number\":2}", new Upos().getTransactionResponse());
    }

    @Test
    public void parseGsonResponseIndents() {
        assertEquals("{\n  \"a\": 1\n}", new GsonTools().parseGsonResponse("{\"a\":1}"));
        assertNull(new GsonTools().parseGsonResponse(null));
    }

    /** A binder that is not local, as another process's is: asInterface gives the Proxy. */
    private static IBinder remote(IBinder local) {
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return local.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void aidlContractHoldsAcrossProcesses() throws Exception {
        UposTspClientAidlInterface proxy = UposTspClientAidlInterface.Stub.asInterface(remote(service));
        // This is not the local Stub, so every call below goes through Parcels.
        assertNotEquals(service, proxy);
        BlockingQueue<String> received = new LinkedBlockingQueue<>();
        UposTspClientCallbackListener callback = UposTspClientCallbackListener.Stub.asInterface(
                remote(new UposTspClientCallbackListener.Stub() {
                    @Override
                    public void onTransactionResponse(int resultCode, String result) {
                        received.add(resultCode + " " + result);
                    }
                }));
        proxy.registerUposClientCallbackListener(callback);
        proxy.doSomething("{\"a\":1}");
        assertEquals("0 {\"a\":1,\"Number\":1}", received.poll(5, TimeUnit.SECONDS));

        proxy.getApplicationLog(UposLoggerCallbackListener.Stub.asInterface(remote(new UposLoggerCallbackListener.Stub() {
            @Override
            public void onApplicationLog(String applicationLog) {
                received.add(applicationLog);
            }
        })));
        assertEquals("{\"a\":1}\n", received.poll(5, TimeUnit.SECONDS));

        proxy.unregisterUposClientCallbackListener(callback);
        proxy.doSomething("{}");
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }
}
