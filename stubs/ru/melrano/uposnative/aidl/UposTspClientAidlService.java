package ru.melrano.uposnative.aidl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.melrano.uposnative.UposLoggerCallbackListener;
import ru.melrano.uposnative.UposTspClientAidlInterface;
import ru.melrano.uposnative.UposTspClientCallbackListener;

/**
 * Stand-in for the outside UPOS payment service, another app that is not rebuilt here. It answers
 * the requests in turn on a thread of its own, as a service does: a JSON object gets code 0 and the
 * request back with the number it was handled under; anything else gets code 1 and the parser's
 * error. The listeners hear each answer in the order they registered. Its log is the requests it
 * has handled.
 */
public class UposTspClientAidlService extends Service {

    private final List<UposTspClientCallbackListener> callbacks = new CopyOnWriteArrayList<>();
    private final StringBuffer log = new StringBuffer();
    private final ExecutorService answering = Executors.newSingleThreadExecutor();
    private int handled;

    private final UposTspClientAidlInterface.Stub binder = new UposTspClientAidlInterface.Stub() {
        @Override
        public void doSomething(final String request) {
            answering.execute(() -> answer(request));
        }

        @Override
        public void getApplicationLog(UposLoggerCallbackListener listener) throws RemoteException {
            listener.onApplicationLog(log.toString());
        }

        @Override
        public void registerUposClientCallbackListener(UposTspClientCallbackListener listener) {
            callbacks.add(listener);
        }

        @Override
        public void unregisterUposClientCallbackListener(UposTspClientCallbackListener listener) {
            callbacks.removeIf(callback -> callback.asBinder() == listener.asBinder());
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private synchronized void answer(String request) {
        int code = 0;
        String response;
        try {
            JsonObject answer = JsonParser.parseString(request).getAsJsonObject();
            answer.addProperty("Number", ++handled);
            response = answer.toString();
        } catch (RuntimeException e) {
            code = 1;
            response = String.valueOf(e.getMessage());
        }
        log.append(request).append('\n');
        for (UposTspClientCallbackListener callback : callbacks) {
            try {
                callback.onTransactionResponse(code, response);
            } catch (RemoteException e) {
                callbacks.remove(callback);
            }
        }
    }
}
