/*
 * Robolectric tests that run the driver end to end. Each test hands the driver one link, starts it
 * and attaches a Terminal to the link's far end with the Host's address. It then runs operations
 * and checks the returned Transaction, the states reported and the method names that
 * terminal.methods recorded. Host and Terminal are built fresh per test, and the teardown stops
 * the driver and closes the host's server.
 */
package com.dorrania.skypos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.dorrania.usbpos.State;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SkyPosDriverTest {

    private static final BigDecimal TEN = BigDecimal.TEN;

    /**
     * JUnit builds a new test instance per test method, so each test gets the pos made by these
     * initializers.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SkyPos pos = SkyPosDriver.getSkyPos(app);
    private Host host;
    private Terminal terminal;

    @Before
    public void startHost() throws IOException {
        // Built with port 0; the tests read the real address back from host.address().
        host = new Host(0);
    }

    @After
    public void stop() throws IOException {
        pos.stop();
        host.server.close();
    }

    /** A caller's own connection, with the terminal stand-in at its far end. */
    private void connect() {
        PipeConnection connection = new PipeConnection();
        pos.setConnection(connection);
        pos.start();
        // The Terminal is attached after start and gets the host address, which the driver is
        // never handed directly.
        terminal = new Terminal(connection.toTerminal, connection.toDriver, host.address());
    }

    @Test
    public void payIsApprovedThroughTheHost() {
        connect();
        Transaction purchase = pos.pay(new BigDecimal("12.34"));
        assertTrue(purchase.finished);
        assertEquals("Approved", purchase.state);
        // The slip shows the amount with two decimals and the rrn the transaction reports, so slip
        // and rrn agree.
        assertEquals("Purchase 12.34 RUB\nRRN " + purchase.rrn + "\nApproved\n", purchase.slip);
        // The driver's address has the Host's port, although that address reached the link only by
        // way of the Terminal.
        assertEquals(host.address().getPort(), pos.getAddress().getPort());
        assertEquals(State.READY, pos.getState());
    }

    @Test
    public void reversalAndRefundNameAKnownRrn() {
        connect();
        String first = pos.pay(TEN).rrn;
        String second = pos.pay(TEN).rrn;
        // The reversal names the first purchase and the refund names the second. An rrn that no
        // purchase produced is declined and gives no rrn.
        assertEquals("Approved", pos.reversal(TEN, first).state);
        Transaction refund = pos.refund(TEN, second);
        assertEquals("Approved", refund.state);
        assertTrue(refund.slip.startsWith("Refund 10.00 RUB\n"));
        Transaction unknown = pos.refund(TEN, "999999999999");
        assertEquals("Declined", unknown.state);
        assertNull(unknown.rrn);
    }

    @Test
    public void reversalLastTakesBackTheLastOperation() {
        connect();
        pos.pay(new BigDecimal("5"));
        // No rrn is passed, yet the slip shows that the 5.00 purchase just made was taken back.
        Transaction reversal = pos.reversalLast();
        assertEquals("Approved", reversal.state);
        assertTrue(reversal.slip.startsWith("ReversalLast 5.00 RUB\n"));
    }

    @Test
    public void closeDayTotalsAndClearsTheBatchThatAsksForIt() {
        connect();
        // With a limit of two, the second purchase carries the terminal's reconciliation request.
        // closeDay totals 2 × 10.00 = 20.00, and the last check shows it empties the batch.
        terminal.reconciliationLimit = 2;
        assertNull(pos.pay(TEN).message);
        assertEquals("Требуется провести сверку итогов", pos.pay(TEN).message);
        Transaction closeDay = pos.closeDay();
        assertEquals("Success", closeDay.state);
        assertEquals("Operations 2\nTotal 20.00 RUB\n", closeDay.slip);
        assertNull(pos.pay(TEN).message);
    }

    @Test
    public void reportsPrintTheBatch() {
        connect();
        pos.pay(TEN);
        pos.refund(new BigDecimal("4"), pos.pay(new BigDecimal("20")).rrn);
        // Three operations totalling 10.00 + 20.00 − 4.00 = 26.00, so the refund counts against
        // the total.
        assertEquals("Operations 3\nTotal 26.00 RUB\n", pos.shortReport().slip);
        String full = pos.fullReport().slip;
        // The full report lists each operation in order with its numeric rrn.
        assertTrue(full, full.matches("Purchase 10.00 RUB\nRRN \\d+\nPurchase 20.00 RUB\nRRN \\d+\nRefund 4.00 RUB\nRRN \\d+\n"));
    }

    @Test
    public void serviceOperationsReachTheTerminal() {
        connect();
        assertEquals("Success", pos.serviceMenu().state);
        assertTrue(pos.testConnection().finished);
        assertEquals("Success", pos.testHostConnection().state);
        assertEquals("Success", pos.uploadLogs().state);
        Transaction activation = pos.activation();
        assertEquals(host.address().toString(), activation.tms);
        assertNotNull(activation.keys);
        // Each service call reaches the terminal as one method, in call order; activation reports
        // the host address as tms.
        assertEquals(Arrays.asList("ServiceMenu", "TestConnection", "TestConnectionWithHost", "UploadLogs",
                "Activation"), terminal.methods);
    }

    @Test
    public void tmsSessionRebootsWhenTheHostSaysSo() {
        connect();
        assertEquals("Success", pos.tmsSession().state);
        // Once the host reports an update, the session ends with a Reboot of its own. That is why
        // two Reboots appear: that one and the explicit reboot.
        host.update = true;
        assertTrue(pos.tmsSession().finished);
        assertTrue(pos.reboot().finished);
        assertEquals(Arrays.asList("SessionTMS", "SessionTMS", "Reboot", "Reboot"), terminal.methods);
    }

    @Test
    public void cancelCardReadingDuringAPurchase() {
        connect();
        // Cancels as soon as the purchase puts the driver into RUNNING.
        SkyPos.StateListener cancel = state -> {
            if (state == State.RUNNING) {
                pos.cancelCardReading();
            }
        };
        pos.addStateListener(cancel);
        Transaction purchase = pos.pay(TEN);
        pos.removeStateListener(cancel);
        assertEquals("Cancelled", purchase.state);
        assertNull(purchase.rrn);
    }

    @Test
    public void stateListenerSeesEachChangeUntilRemoved() {
        List<State> states = new ArrayList<>();
        SkyPos.StateListener listener = states::add;
        pos.addStateListener(listener);
        connect();
        pos.testConnection();
        pos.removeStateListener(listener);
        pos.testConnection();
        // The listener was added before connect: start gives READY, the first testConnection gives
        // RUNNING then READY, and nothing arrives after removal. No STOPPED is reported before
        // start.
        assertEquals(Arrays.asList(State.READY, State.RUNNING, State.READY), states);
    }

    @Test
    public void operationBeforeStartIsUnfinished() {
        // With no link and no start, the operation returns unfinished.
        assertFalse(pos.pay(TEN).finished);
    }

    @Test
    public void silentTerminalLosesTheConnection() {
        // Nothing answers on this pipe, so with a 100 ms timeout the operation gives up and
        // reports the lost link.
        pos.setConnection(new PipeConnection());
        pos.start();
        pos.setTimeout(100);
        Transaction transaction = pos.testConnection();
        assertFalse(transaction.finished);
        assertEquals("Lost connection to pos", transaction.message);
    }

    @Test
    public void usbNeedsPermissionThenCarriesTheProtocol() {
        UsbManager usbManager = app.getSystemService(UsbManager.class);
        UsbDevice device = usbDevice();
        // false lists the device without permission, so the first start reports PERMISSION_DENIED.
        // stop is needed before starting again with permission granted.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false);
        pos.setUsbDevice(device);
        pos.start();
        assertEquals(State.PERMISSION_DENIED, pos.getState());
        pos.stop();

        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        pos.start();
        assertEquals(State.READY, pos.getState());
        // Reaches through the driver's private connection field to the UsbDeviceConnection that
        // open created, whose shadow exposes both data directions.
        UsbDeviceConnection opened = ReflectionHelpers.getField(
                ReflectionHelpers.getField(pos, "connection"), "usbConnection");
        ShadowUsbDeviceConnection usb = shadowOf(opened);
        // The Terminal reads what the driver bulk-writes and answers by feeding the shadow's
        // incoming data.
        new Terminal(usb.getOutgoingDataStream(), new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array overload, so every write lands in
                // writeIncomingData.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] bytes, int offset, int length) {
                usb.writeIncomingData(Arrays.copyOfRange(bytes, offset, offset + length));
            }
        }, host.address());
        assertTrue(pos.testConnection().finished);
    }

    /**
     * Robolectric's UsbRequest completes only once its buffer is full: an IN endpoint of one-byte
     * packets lets each message end where it ends.
     */
    private static UsbDevice usbDevice() {
        // One CDC data interface holds a one-byte bulk IN and a 64-byte bulk OUT, so
        // UsbConnection.open picks interface 0.
        UsbInterface usbInterface = new UsbInterface(0, 0, "pos", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(UsbConstants.USB_DIR_IN | 1, UsbConstants.USB_ENDPOINT_XFER_BULK, 1, 0),
                new UsbEndpoint(UsbConstants.USB_DIR_OUT | 2, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "pos", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{usbInterface});
        return new UsbDevice.Builder("/dev/bus/usb/001/002", 1, 2, 0, 0, 0, "maker", "pos", "1.0",
                new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
    }

    @Test
    public void bluetoothNeedsPermissionThenCarriesTheProtocol() throws IOException {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        // The shadow device throws SecurityException, which the driver reports as
        // PERMISSION_DENIED.
        shadowOf(device).setShouldThrowSecurityExceptions(true);
        pos.setBluetoothDevice(device);
        pos.start();
        assertEquals(State.PERMISSION_DENIED, pos.getState());
        pos.stop();

        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        pos.start();
        assertEquals(State.READY, pos.getState());
        // The Terminal reads from this socket's output sink and writes into its input feeder; the
        // approved purchase shows these reach the driver.
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(UUID.randomUUID());
        new Terminal(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder(), host.address());
        assertEquals("Approved", pos.pay(TEN).state);
    }
}
