/*
 * Runs both libraries the way a caller would. First comes a SkyPos purchase, a partial refund by
 * rrn and a close day over a PipeConnection and Terminal. Then comes a purchase through Upos
 * against a service that Robolectric creates and binds, with each result printed.
 */
package ru.melrano.upos;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.dorrania.skypos.Host;
import com.dorrania.skypos.PipeConnection;
import com.dorrania.skypos.SkyPos;
import com.dorrania.skypos.SkyPosDriver;
import com.dorrania.skypos.Terminal;
import com.dorrania.skypos.Transaction;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;

import ru.melrano.uposnative.aidl.UposTspClientAidlService;

/**
 * Both libraries used as a caller would. Robolectric plays the host's part; the terminal, its
 * processing host and the payment service are the stand-ins in stubs/.
 * Run: {@code mvn -q test -Dtest=Example}
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();

        Host host = new Host(0);
        PipeConnection connection = new PipeConnection();
        SkyPos pos = SkyPosDriver.getSkyPos(app);
        // Added before start, so the READY that start reports is printed too.
        pos.addStateListener(state -> System.out.println("state: " + state));
        pos.setConnection(connection);
        pos.start();
        new Terminal(connection.toTerminal, connection.toDriver, host.address());
        Transaction purchase = pos.pay(new BigDecimal("150.00"));
        print(purchase);
        // The refund names the purchase by the rrn it returned.
        print(pos.refund(new BigDecimal("50.00"), purchase.rrn));
        print(pos.closeDay());
        pos.stop();

        Intent intent = new Intent(SystemConst.ACTION_AIDL)
                .setComponent(new ComponentName(SystemConst.packageName, SystemConst.serviceClassName));
        // Makes bindService for this intent connect to the binder of a service Robolectric
        // created.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                Robolectric.setupService(UposTspClientAidlService.class).onBind(intent));
        Upos.onCreate(app);
        // Runs work posted to the main looper, such as Robolectric's service connection callback.
        shadowOf(Looper.getMainLooper()).idle();
        boolean done = Upos.execute("{\"Operation\":\"Purchase\",\"Amount\":15000}");
        System.out.println("Upos.execute: " + done + ", code " + Upos.getTransactionCode());
        System.out.println(new GsonTools().parseGsonResponse(new Upos().getTransactionResponse()));
    }

    /**
     * Uses print rather than println because slips end with their own newline; a null slip prints
     * as null.
     */
    private static void print(Transaction transaction) {
        System.out.println(transaction.type + ": finished " + transaction.finished + ", state " + transaction.state
                + ", RRN " + transaction.rrn + ", message " + transaction.message);
        System.out.print(transaction.slip);
    }
}
