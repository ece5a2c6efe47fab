/*
 * Drives a payment terminal over a USB, Bluetooth or caller-supplied Connection as one shared
 * singleton. Each public operation becomes a JSON RPC, which is wrapped in BER-TLV and written to
 * the device. Every operation goes through the synchronized sendAndPoll, which sends one request
 * and then polls the terminal's messages. It answers the terminal's own requests (slip lines, a
 * host socket driven through SocketManager, whether to continue) until a final result, an error or
 * two silent reads end it. Connection callbacks and sendAndPoll both move the shared State, and
 * start must open the connection and reach READY before any operation does anything.
 */
package com.dorrania.skypos;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.SystemClock;
import android.text.TextUtils;

import com.dorrania.skypos.bluetooth.BluetoothConnection;
import com.dorrania.skypos.connection.Connection;
import com.dorrania.skypos.connection.ConnectionStateListener;
import com.dorrania.skypos.connection.ConnectionType;
import com.dorrania.skypos.data.ActivationResult;
import com.dorrania.skypos.data.ConnectionParams;
import com.dorrania.skypos.data.DataParams;
import com.dorrania.skypos.data.ReceiveDataParams;
import com.dorrania.skypos.data.ReconciliationResult;
import com.dorrania.skypos.data.Rpc;
import com.dorrania.skypos.data.RpcError;
import com.dorrania.skypos.data.StatusParams;
import com.dorrania.skypos.data.TmsResult;
import com.dorrania.skypos.data.TransactionParams;
import com.dorrania.skypos.data.TransactionResult;
import com.dorrania.skypos.usb.UsbConnection;
import com.dorrania.usbpos.SocketManager;
import com.dorrania.usbpos.State;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvs;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import timber.log.Timber;

public class SkyPosDriver implements SkyPos {

    private static final String TAG = "SkyPosDriver";
    /**
     * Single shared instance created by getSkyPos; all callers share its connection, state,
     * counters and timeout.
     */
    private static SkyPosDriver singleton;

    private static final int USB_CHUNK_SIZE = 8192;
    /**
     * 1,048,576 bytes (128 × 8192); posRead assembles one whole incoming message in this buffer.
     */
    static final int USB_BUFFER_SIZE = 128 * USB_CHUNK_SIZE;
    /**
     * 524,288 bytes; used as the host socket buffer size and as the cap on a single ReceiveData
     * read.
     */
    private static final int SOCKET_LEN = 512 * 1024;

    /**
     * Seconds; the initial read timeout is this times 1000, i.e. 10,000 ms.
     */
    private static final int START_TIMEOUT = 10;

    /**
     * Currency code sent together with "RUB" and two decimals by pay, reversal and refund.
     */
    private final int RUB_CODE = 643; //to constants
    /**
     * Reused by every posRead call and zeroed at its start, so it only holds the message currently
     * being assembled.
     */
    private final byte[] buffer = new byte[USB_BUFFER_SIZE];

    /**
     * HTML escaping is off so characters such as < and = go into the JSON unchanged.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * While true, replies whose id differs from the request's are skipped; cleared at the first
     * matching reply so the terminal's own requests, which carry their own ids, are handled
     * afterwards, and set back to true when sendAndPoll ends.
     */
    private boolean isServerMode = true;
    /**
     * Volatile because cancelCardReading may set it from another thread while sendAndPoll polls;
     * read only when the terminal sends ContinueTransaction.
     */
    private volatile boolean transactionCancelled;
    /**
     * Set from the NeedToReboot param of a Result and checked by tmsSession and activation after
     * their operation.
     */
    private volatile boolean needToReboot = false;

    /**
     * Holds the host socket that the terminal opens and closes through Connect and Disconnect;
     * sendAndPoll also closes it at the end of each operation.
     */
    private final SocketManager socketManager = new SocketManager();
    /**
     * Changed only through setState, by the connection callbacks and by sendAndPoll.
     */
    private State state = State.STOPPED;
    /**
     * Weak so the driver keeps no Context alive; start gives up when the reference has been
     * cleared.
     */
    private WeakReference<Context> weakContext;

    /**
     * Copy-on-write so listeners may be added or removed while setState iterates over them.
     */
    private final List<StateListener> stateListeners = new CopyOnWriteArrayList<>();

    /**
     * Guards start and stop against repeated calls and ends the polling and reading loops once
     * stop runs.
     */
    private boolean isStopped = true;
    /**
     * Consecutive empty reads in sendAndPoll; static, so the count is shared across operations.
     */
    private static int failCount;
    /**
     * Retries used by sendSuccess; reset to 0 only after a successful write.
     */
    private static int failSendCount;
    private ConnectionType connectionType = ConnectionType.USB;
    private Connection connection;
    private UsbDevice usbDevice;
    private BluetoothDevice bluetoothDevice;
    private InetSocketAddress address;
    /**
     * Read timeout in ms for posRead; the terminal replaces it through Status, Connect,
     * ReceiveData and SendData, and the new value carries over to later operations because nothing
     * resets it.
     */
    private static int timeout = START_TIMEOUT * 1000;
    /**
     * maximum number of attempts to read data if don't receive a response
     */
    private static final int MAX_FAIL_COUNT = 2;
    /**
     * Id of the next request; getRpc stamps it and sendAndPoll advances it after each operation.
     */
    private static int commandId = 1;
    /**
     * Collects Print lines for the current operation; replaced by a new buffer on Started and OK
     * and copied into the Transaction slip on a final result.
     */
    private static StringBuffer slipBuffer;
    /**
     * Maps connection events onto driver states: connected gives READY, an error or a disconnect
     * gives STOPPED, and a permission error gives PERMISSION_DENIED.
     */
    private final ConnectionStateListener connectionStateListener = new ConnectionStateListener() {
        @Override
        public void onConnected() {
            setState(State.READY);
        }

        @Override
        public void onConnectionError() {
            setState(State.STOPPED);
        }

        @Override
        public void onDisconnected() {
            setState(State.STOPPED);
        }

        @Override
        public void onPermissionError() {
            setState(State.PERMISSION_DENIED);
        }
    };

    private SkyPosDriver(Context context) {
        // Stores the application context rather than the context passed in.
        weakContext = new WeakReference<>(context.getApplicationContext());
    }

    /**
     * Creates the singleton on the first call; later calls only swap in a weak reference to the
     * context given here and return the same instance.
     */
    public static SkyPos getSkyPos(Context context) {
        if (singleton != null) {
            singleton.weakContext = new WeakReference<>(context);
        } else {
            singleton = new SkyPosDriver(context);
        }
        return singleton;
    }

    /**
     * Picks the transport from the last setter called: a stored Bluetooth or USB device builds a
     * new connection, otherwise the connection given to setConnection is reopened. Opening reports
     * through connectionStateListener, so the state reaches READY only when the connection says
     * so. Nothing opens when neither a device nor a connection is set.
     */
    @Override
    public void start() {
        Timber.tag(TAG).v("start");
        if (!isStopped) {
            return;
        }
        isStopped = false;

        final Context context = weakContext.get();
        if (context == null) {
            return;
        }

        if (connectionType == ConnectionType.BLUETOOTH && bluetoothDevice != null) {
            connection = new BluetoothConnection(bluetoothDevice);
            connection.setStateListener(connectionStateListener);
            connection.open();
        } else if (connectionType == ConnectionType.USB && usbDevice != null) {
            connection = new UsbConnection(context, usbDevice);
            connection.setStateListener(connectionStateListener);
            connection.open();
        } else if (connection != null) {
            connection.setStateListener(connectionStateListener);
            connection.open();
        }
    }

    /**
     * Marks the driver stopped before closing, so running loops see isStopped and exit; the State
     * change comes from the connection's callback.
     */
    @Override
    public void stop() {
        Timber.tag(TAG).v("stop");
        if (isStopped) {
            return;
        }
        isStopped = true;
        if (connection != null) {
            connection.close();
        }
    }

    /**
     * Only records the device; start must run afterwards to build and open a USB connection.
     */
    @Override
    public void setUsbDevice(UsbDevice usbDevice) {
        this.connectionType = ConnectionType.USB;
        this.usbDevice = usbDevice;
    }

    /**
     * Only records the device; start must run afterwards to build and open a Bluetooth connection.
     */
    @Override
    public void setBluetoothDevice(BluetoothDevice bluetoothDevice) {
        this.connectionType = ConnectionType.BLUETOOTH;
        this.bluetoothDevice = bluetoothDevice;
    }

    /**
     * Drops any stored device so that start falls through to reopening this connection.
     */
    @Override
    public void setConnection(Connection customConnection) {
        this.connectionType = ConnectionType.CUSTOM;
        this.connection = customConnection;
        this.usbDevice = null;
        this.bluetoothDevice = null;
    }

    @Override
    public State getState() {
        return state;
    }

    @Override
    public void addStateListener(StateListener listener) {
        stateListeners.add(listener);
    }

    @Override
    public void removeStateListener(StateListener listener) {
        stateListeners.remove(listener);
    }

    /**
     * Listeners are notified only when the state really changes, while the log line is written on
     * every call.
     */
    private void setState(State state) {
        Timber.tag(TAG).i("State: %s", state);
        if (state != this.state) {
            this.state = state;
            for (StateListener listener : stateListeners) {
                listener.onStateUpdated(state);
            }
        }
    }

    /**
     * Every state except STOPPED and PERMISSION_DENIED counts, including RUNNING, so reads go on
     * during an operation.
     */
    private boolean isReady() {
        return this.state != State.STOPPED && this.state != State.PERMISSION_DENIED;
    }

    @Override
    public InetSocketAddress getAddress() {
        // Host address from the terminal's last Connect request; null until one arrives.
        return this.address;
    }


    static class Tags {
        static final BerTag container = new BerTag(0x3F, 0x6E);
        static final BerTag packageNumber = new BerTag(0x1F, 0x84, 0x43);
        static final BerTag packageTotal = new BerTag(0x1F, 0x84, 0x44);
        static final BerTag message = new BerTag(0x1F, 0x84, 0x0); //original message
        static final BerTag encryptedMessage = new BerTag(0x1F, 0x84, 0x1); //encrypted message
    }

    @Override
    public void setTimeout(int timeoutMs) {
        timeout = timeoutMs;
    }

    /**
     * Sends the amount in minor units: 12.34 becomes "1234" through movePointRight(2).
     */
    @Override
    public Transaction pay(BigDecimal amount) {
        Timber.tag(TAG).i("pay");
        Rpc rpc = getRpc("Transaction");
        TransactionParams params = new TransactionParams();
        params.setOperation("Purchase");
        params.setAmount(amount.movePointRight(2).toString());
        params.setCurrency(new TransactionParams.Currency(RUB_CODE, "RUB", 2));
        rpc.setParams(gson.toJsonTree(params));
        return sendAndPoll(rpc, TransactionType.PURCHASE);
    }

    /**
     * Same amount and currency encoding as pay; the rrn is set only when one is given.
     */
    @Override
    public Transaction reversal(BigDecimal amount, String rrn) {
        Timber.tag(TAG).i("reversal");
        Rpc rpc = getRpc("Transaction");
        TransactionParams params = new TransactionParams();
        params.setOperation("Cancel");
        params.setAmount(amount.movePointRight(2).toString());
        params.setCurrency(new TransactionParams.Currency(RUB_CODE, "RUB", 2));
        if( rrn != null ) {
            params.setRrn(rrn);
        }
        rpc.setParams(gson.toJsonTree(params));
        return sendAndPoll(rpc, TransactionType.REVERSAL);
    }

    /**
     * Sends only the operation name, with no amount or currency.
     */
    @Override
    public Transaction reversalLast() {
        Timber.tag(TAG).i("reversalLast");
        Rpc rpc = getRpc("Transaction");
        TransactionParams params = new TransactionParams();
        params.setOperation("ReversalLast");
        rpc.setParams(gson.toJsonTree(params));
        return sendAndPoll(rpc, TransactionType.REVERSAL_LAST);
    }

    /**
     * Same amount and currency encoding as pay; the rrn is set only when one is given.
     */
    @Override
    public Transaction refund(BigDecimal amount, String rrn) {
        Timber.tag(TAG).i("refund");
        Rpc rpc = getRpc("Transaction");
        TransactionParams params = new TransactionParams();
        params.setOperation("Refund");
        params.setAmount(amount.movePointRight(2).toString());
        params.setCurrency(new TransactionParams.Currency(RUB_CODE, "RUB", 2));
        if( rrn != null ) {
            params.setRrn(rrn);
        }
        rpc.setParams(gson.toJsonTree(params));
        return sendAndPoll(rpc, TransactionType.REFUND);
    }

    /**
     * The Reconciliation request carries no params; its outcome arrives as a ReconciliationResult
     * message.
     */
    @Override
    public Transaction closeDay() {
        Timber.tag(TAG).i("closeDay");
        Rpc rpc = getRpc("Reconciliation");
        return sendAndPoll(rpc, TransactionType.RECONCILIATION);
    }

    @Override
    public Transaction serviceMenu() {
        Timber.tag(TAG).i("serviceMenu");
        return sendAndPoll(getRpc("ServiceMenu"), TransactionType.SERVICE_MENU);
    }

    @Override
    public Transaction testConnection() {
        Timber.tag(TAG).i("testConnection");
        return sendAndPoll(getRpc("TestConnection"), TransactionType.TEST_CONNECTION);
    }

    @Override
    public Transaction testHostConnection() {
        Timber.tag(TAG).i("testHostConnection");
        return sendAndPoll(getRpc("TestConnectionWithHost"), TransactionType.TEST_HOST_CONNECTION);
    }

    /**
     * sendAndPoll clears needToReboot and sets it only if the Result asks for a reboot, so the
     * follow-up reboot runs only after a session that requested one; the returned Transaction is
     * the session's, not the reboot's.
     */
    @Override
    public Transaction tmsSession() {
        Timber.tag(TAG).i("tmsSession");
        Transaction transaction = sendAndPoll(getRpc("SessionTMS"), TransactionType.TMS_SESSION);
        if(needToReboot) reboot();
        return transaction;
    }

    /**
     * Same reboot follow-up as tmsSession.
     */
    @Override
    public Transaction activation() {
        Timber.tag(TAG).i("activation");
        Transaction transaction = sendAndPoll(getRpc("Activation"), TransactionType.ACTIVATION);
        if(needToReboot) reboot();
        return transaction;
    }

    /**
     * Completes as soon as the terminal reports Started, without waiting for any further message.
     */
    @Override
    public Transaction reboot() {
        Timber.tag(TAG).i("reboot");
        return sendAndPoll(getRpc("Reboot"), TransactionType.REBOOT);
    }

    @Override
    public Transaction shortReport() {
        Timber.tag(TAG).i("shortReport");
        return sendAndPoll(getRpc("ShortReport"), TransactionType.SHORT_REPORT);
    }

    @Override
    public Transaction fullReport() {
        Timber.tag(TAG).i("fullReport");
        return sendAndPoll(getRpc("FullReport"), TransactionType.FULL_REPORT);
    }

    @Override
    public Transaction uploadLogs() {
        Timber.tag(TAG).i("uploadLogs");
        return sendAndPoll(getRpc("UploadLogs"), TransactionType.UPLOAD_LOGS);
    }

    /**
     * Does not stop polling; it only makes the next ContinueTransaction answer "break".
     * sendAndPoll clears the flag at its start, so a call made before an operation begins has no
     * effect.
     */
    @Override
    public void cancelCardReading() {
        Timber.tag(TAG).i("interrupt");
        transactionCancelled = true;
    }

    /**
     * Uses the current commandId, which sendAndPoll advances after each operation, so each
     * operation's request gets a new id.
     */
    private Rpc getRpc(String method) {
        Rpc rpc = new Rpc();
        rpc.setMethod(method);
        rpc.setId(commandId);
        return rpc;
    }

    /**
     * Synchronized, so operations run one at a time. It returns an unfinished Transaction when the
     * driver is not ready or the first write fails. Each loop pass reads one message and then
     * either answers a terminal request and keeps polling, or ends on an error, a final result or
     * a lost connection.
     */
    private synchronized Transaction sendAndPoll(Rpc rpc, TransactionType transactionType) {
        Timber.tag(TAG).i("start %s", transactionType);
        // Reset per operation so that a cancel or reboot flag left by an earlier operation cannot
        // carry over.
        transactionCancelled = false;
        needToReboot = false;

        Transaction transaction = new Transaction(transactionType);
        if (!isReady()) {
            Timber.tag(TAG).e("Pos is not ready");
            return transaction;
        }
        // RUNNING still counts as ready, so the read loop below proceeds.
        setState(State.RUNNING);

        String msg;

        try {
            posWrite(toTlv(rpc));
        } catch (Exception e) {
            Timber.tag(TAG).e("fail to send message %s", e.toString());
            // Returns to READY only if no connection callback has moved the state in the meantime.
            if (getState() == State.RUNNING) {
                setState(State.READY);
            }
            return transaction;
        }

        // Ends early when stop runs or a connection callback sets STOPPED or PERMISSION_DENIED.
        while (!isStopped && isReady()) {
            msg = posRead(timeout);
            if (msg == null) {
                // With MAX_FAIL_COUNT 2: the first null read gives 1, and 1 % 2 is not 0, so it
                // reads again; the second gives 2, and 2 % 2 is 0, so the operation ends with the
                // lost connection message.
                failCount++;
                Timber.tag(TAG).d("failCount %s", failCount);
                //gives up after MAX_FAIL_COUNT empty reads in a row
                if (failCount % MAX_FAIL_COUNT != 0)
                    continue;
                failCount = 0;
                Timber.tag(TAG).e("Lost connection to pos");
                transaction.message = "Lost connection to pos";
                break;
            } else {
                // Any message resets the count, so only consecutive empty reads add up.
                failCount = 0;
            }

            Rpc responseRpc = toCommand(msg);

            // An error from the terminal ends the operation with finished left false.
            if (responseRpc.getError() != null) {
                Timber.tag(TAG).e("got error %s", responseRpc.getError().getMessage());
                break;
            }
            // A null id counts as a mismatch while the first reply is still awaited.
            if (isServerMode && (responseRpc.getId() == null || !responseRpc.getId().equals(rpc.getId()))) {
                //TODO to send unknown method exception?
                Timber.tag(TAG).w("skip response expectedId: %s, actualId: %s", rpc.getId(), responseRpc.getId());
                continue;
            }
            isServerMode = false;

            // Started opens a fresh slip for this operation.
            if ("Started".equals(responseRpc.getResult())) {
                slipBuffer = new StringBuffer();

                // Reboot is finished as soon as it is started
                if (TransactionType.REBOOT.equals(transactionType)) {
                    transaction.finished = true;
                    break;
                }
                continue;
            }

            // OK ends the operation as finished without filling a result or slip.
            if ("OK".equals(responseRpc.getResult())) {
                slipBuffer = new StringBuffer();
                Timber.tag(TAG).w("get response OK");
                transaction.finished = true;
                break;
            }
            String method = responseRpc.getMethod();
            // Anything else must be a request from the terminal; one without a method is answered
            // as invalid and ends the operation.
            if (method == null) {
                Timber.tag(TAG).e("no request method");
                sendError(responseRpc.getId(), RpcError.invalidRequest());
                break;
            }
            switch (method) {
                case ("Result"):
                    // The params name which request this result belongs to; without that name the
                    // message is skipped and polling goes on.
                    JsonElement methodElement = responseRpc.getParams().get("Method");
                    if (methodElement == null) {
                        Timber.tag(TAG).e("error while process result");
                        continue;
                    }
                    switch (methodElement.getAsString()) {
                        case ("Activation"):
                            ActivationResult result = gson.fromJson(responseRpc.getParams(), ActivationResult.class);
                            Timber.tag(TAG).i("got Tms %s, Keys %s", result.getTms(), result.getKeys());
                            transaction.fulfillActivation(result);
                            break;
                        case ("SessionTMS"):
                            TmsResult tmsResult = gson.fromJson(responseRpc.getParams(), TmsResult.class);
                            Timber.tag(TAG).i("got State %s", tmsResult.getState());
                            transaction.fulfillSessionTms(tmsResult);
                            break;
                        case ("Transaction"):
                            transaction.fulfillTransaction(gson.fromJson(responseRpc.getParams(), TransactionResult.class));
                            break;
                        default:
                            // Other results carry only a State string; a missing State raises
                            // NullPointerException and leaves the transaction without it.
                            try {
                                String state = responseRpc.getParams().get("State").getAsString();
                                Timber.tag(TAG).i("got State %s", state);
                                transaction.fulfillState(state);
                            } catch (NullPointerException e) {
                                Timber.tag(TAG).e("error while process result");
                            }
                    }
                    // The result is acknowledged before the transaction gets its slip and is
                    // marked finished.
                    sendSuccess(responseRpc.getId());
                    transaction.slip = slipBuffer.toString();
                    transaction.finished = true;
                    // Every Result updates needToReboot, which is true only when NeedToReboot is
                    // present and true.
                    checkNeedReboot(responseRpc);
                    if (isNeedToReconciliation(responseRpc)) {
                        String text = "Требуется провести сверку итогов";
                        // The reconciliation notice is used alone when the message is empty,
                        // otherwise appended after it with a space.
                        if ( TextUtils.isEmpty(transaction.message) ) transaction.message = text;
                        else transaction.message = transaction.message + " " + text;
                    }
                    break;
                case ("ReconciliationResult"):
                    // Ends the operation like Result does, but checks no reboot or reconciliation
                    // flags.
                    ReconciliationResult reconciliationResult = gson.fromJson(responseRpc.getParams(), ReconciliationResult.class);
                    sendSuccess(responseRpc.getId());
                    transaction.fulfillReconciliation(reconciliationResult);
                    transaction.slip = slipBuffer.toString();
                    transaction.finished = true;
                    break;
                case ("Status"):
                    StatusParams statusParams = gson.fromJson(responseRpc.getParams(), StatusParams.class);
                    Timber.tag(TAG).i("Status %s", statusParams.getStatus());
                    // The terminal sets how long the next read may wait; the status itself only
                    // goes to the log.
                    timeout = statusParams.getTimeoutMs();
                    sendSuccess(responseRpc.getId());
                    continue;
                case ("Connect"):
                    ConnectionParams connectionParams = gson.fromJson(responseRpc.getParams(), ConnectionParams.class);
                    String host = connectionParams.getHost();
                    int port = connectionParams.getPort();
                    // This timeout serves both the socket connect and the following reads from the
                    // terminal.
                    timeout = connectionParams.getTimeoutMs();
                    Timber.tag(TAG).d("Host address %s:%s", host, port);
                    address = new InetSocketAddress(host, port);
                    try {
                        // Success is sent only after the socket is open and its buffer size is
                        // set; an IOException or NullPointerException is answered as a runtime
                        // error instead.
                        socketManager.openSocket(address, timeout);
                        socketManager.setBufferSize(SOCKET_LEN);
                        sendSuccess(responseRpc.getId());
                    } catch (IOException | NullPointerException e) {
                        Timber.tag(TAG).e("connectSocket failed: %s", e.toString());
                        sendExecError(responseRpc.getId());
                    }
                    continue;
                case ("Disconnect"):
                    try {
                        // A failure while closing is logged and still answered with Success.
                        socketManager.closeSocket();
                    } catch (IOException | NullPointerException e) {
                        Timber.tag(TAG).e("closeSocket failed: %s", e.toString());
                    }
                    sendSuccess(responseRpc.getId());
                    continue;
                case ("ReceiveData"):
                    ReceiveDataParams receiveParams = gson.fromJson(responseRpc.getParams(), ReceiveDataParams.class);
                    timeout = receiveParams.getTimeoutMs();
                    try {
                        // A failure while setting the timeout is only logged; the read below is
                        // still attempted.
                        socketManager.setSocketTimeout(timeout);
                    } catch (IOException | NullPointerException e) {
                        Timber.tag(TAG).e("setSocketTimeout failed: %s", e.toString());
                    }
                    try {
                        // Requests of SOCKET_LEN or more are capped, e.g. 600,000 becomes 524,288;
                        // a missing count fails on unboxing with NullPointerException and is
                        // answered as a runtime error.
                        Integer bytes = receiveParams.getBytes();
                        //TODO parse bytes
                        if (bytes >= SOCKET_LEN) bytes = SOCKET_LEN;
                        byte[] receiveByte = socketManager.readFromSocket(bytes);
                        // Bytes read from the host go back to the terminal Base64-encoded as the
                        // result value.
                        String response = Utils.encodeBase64(receiveByte);
                        sendSuccess(responseRpc.getId(), response);
                    } catch (IOException | NullPointerException e) {
                        Timber.tag(TAG).e("readFromSocket failed: %s", e.toString());
                        sendExecError(responseRpc.getId());
                    }
                    continue;
                case ("SendData"):
                    DataParams dataParams = gson.fromJson(responseRpc.getParams(), DataParams.class);
                    timeout = dataParams.getTimeoutMs();
                    try {
                        socketManager.setSocketTimeout(timeout);
                    } catch (IOException | NullPointerException e) {
                        Timber.tag(TAG).e("setSocketTimeout failed: %s", e.toString());
                    }
                    try {
                        // Data from the terminal arrives Base64-encoded and is decoded before it
                        // is written to the host.
                        socketManager.writeToSocket(Utils.decodeBase64(dataParams.getData()));
                        sendSuccess(responseRpc.getId());
                    } catch (IOException | NullPointerException e) {
                        Timber.tag(TAG).e("writeToSocket failed: %s", e.toString());
                        sendExecError(responseRpc.getId());
                    }
                    continue;
                case ("Print"):
                    // Each Print line goes into the slip followed by a newline.
                    slipBuffer.append(responseRpc.getPrimitiveParams().getAsString());
                    slipBuffer.append("\n");
                    sendSuccess(responseRpc.getId());
                    continue;
                case ("ContinueTransaction"):
                    // The reply is a bare result under the request's id: "break" asks the terminal
                    // to abort card reading and "continue" lets it go on.
                    Rpc response = new Rpc();
                    response.setId(responseRpc.getId());

                    if (transactionCancelled) {
                        response.setResult("break");
                    } else {
                        response.setResult("continue");
                    }
                    sendRpc(response);
                    continue;
                default:
                    // Unknown requests get a not-found error and polling continues.
                    sendNotFoundError(responseRpc.getId());
                    continue;
            }
            // a final result ends the polling
            break;
        }

        // the host link ends with the operation, also when the terminal did not ask to disconnect
        try {
            socketManager.closeSocket();
        } catch (IOException e) {
            Timber.tag(TAG).e("closeSocket failed: %s", e.toString());
        }
        // Advances even when the operation failed; when commandId is 100000, the increment gives
        // 100001, which resets to 0.
        commandId++;
        if (commandId > 100000) {
            commandId = 0;
        }
        // Restores id filtering for the next operation's first reply.
        isServerMode = true;
        Timber.tag(TAG).i("end %s", transactionType);
        // A STOPPED or PERMISSION_DENIED state set by a callback during the operation stays in
        // place.
        if (getState() == State.RUNNING) {
            setState(State.READY);
        }
        return transaction;
    }

    private void checkNeedReboot(Rpc transactionRpc) {
        needToReboot = checkPosNeed("NeedToReboot", transactionRpc);
    }

    private boolean isNeedToReconciliation(Rpc transactionRpc) {
        return checkPosNeed("NeedReconciliation", transactionRpc);
    }

    /**
     * Missing params or a missing param surface as NullPointerException and read as false.
     */
    private boolean checkPosNeed(String paramName, Rpc transactionRpc) {
        try {
            boolean needAction = transactionRpc.getParams().get(paramName).getAsBoolean();
            Timber.tag(TAG).d("Got %s param %s", paramName, needAction);
            return needAction;
        } catch (NullPointerException e) {
            return false;
        }
    }

    private void sendSuccess(Integer id) {
        sendSuccess(id, null);
    }

    /**
     * The result defaults to "Success", and a given string replaces it. A failed write waits 500
     * ms and retries recursively while failSendCount is at most 2, so a run of failures makes up
     * to four writes: counts 0, 1 and 2 retry, and 3 gives up.
     */
    private void sendSuccess(Integer id, String result) {
        Rpc response = new Rpc();
        response.setId(id);
        response.setResult("Success");
        if (result != null) {
            response.setResult(result);
        }
        try {
            posWrite(toTlv(response));
            failSendCount = 0;
        } catch (Exception e) {
            Timber.tag(TAG).w("fail to sendSuccess %s", e.toString());
            if (failSendCount > MAX_FAIL_COUNT) {
                return;
            }
            SystemClock.sleep(500);
            failSendCount++;
            sendSuccess(id, result);
        }
    }

    private void sendExecError(Integer id) {
        sendError(id, RpcError.runtimeError());
    }

    private void sendNotFoundError(Integer id) {
        sendError(id, RpcError.notFoundError());
    }

    /**
     * Error replies go out once through sendRpc, with no retry.
     */
    private void sendError(Integer id, RpcError error) {
        Rpc response = new Rpc();
        response.setId(id);
        response.setError(error);
        sendRpc(response);
    }

    /**
     * Write failures are logged and dropped, so callers never see them.
     */
    private void sendRpc(Rpc rpc) {
        try {
            posWrite(toTlv(rpc));
        } catch (Exception e) {
            Timber.tag(TAG).e("Error to send response rpc: %s", e.toString());
        }
    }

    private Rpc toCommand(String msg) {
        Rpc command = gson.fromJson(msg, Rpc.class);
        Timber.tag(TAG).i("Command received %s", msg);
        return command;
    }

    /**
     * Serializes to JSON and passes it with USB_CHUNK_SIZE to SkyTlvParser, which builds the TLVs
     * that posWrite sends.
     */
    private BerTlvs toTlv(Rpc rpcCommand) throws IOException {
        String msg = gson.toJson(rpcCommand);
        Timber.tag(TAG).i("Sending %s", msg);
        return SkyTlvParser.toBytes(msg, USB_CHUNK_SIZE);
    }

    /**
     * Writes each TLV separately in list order; a missing connection throws IOException, which
     * sendAndPoll treats as a failed send.
     */
    private void posWrite(BerTlvs berTlvs) throws IOException {
        if (connection == null) {
            throw new IOException("Connection is null");
        }

        for (BerTlv berTlv : berTlvs.getList()) {
            connection.writeBytes(SkyTlvParser.toBytes(berTlv));
        }
    }

    /**
     * Gathers chunks until SkyTlvParser can parse a whole message; a parse failure is taken as an
     * incomplete message, and reading goes on, appending at offset. Returns null once the deadline
     * passes or the driver stops or loses readiness.
     */
    private String posRead(int timeout) {
        int offset = 0;

        if (!isStopped && isReady()) {
            // Ваггон запаса времени на чтение данных мало ли.
            long endTime = System.currentTimeMillis() + timeout + 5000;
            Arrays.fill(buffer, (byte) 0);
            byte[] bytes;
            while (endTime > System.currentTimeMillis() && !isStopped && isReady()) {
                bytes = posReadBytes();
                if (bytes != null) {
                    System.arraycopy(bytes, 0, buffer, offset, bytes.length);
                    offset += bytes.length;
                    Timber.tag(TAG).v("posRead %s bytes", bytes.length);

                    try {
                        return SkyTlvParser.parseMessage(Arrays.copyOf(buffer, offset));
                    } catch (Exception e) {
                        Timber.tag(TAG).w("Can't parse tlv: %s. Continue reading", e.toString());
                    }
                }
            }
        }
        return null;
    }

    /**
     * Returns null both when nothing arrives and on any exception, so posRead keeps waiting until
     * its deadline.
     */
    private byte[] posReadBytes() {
        try {
            if (connection != null) {
                return connection.readBytes();
            } else {
                throw new IOException("Connection is null");
            }
        } catch (Exception e) {
            return null;
        }
    }

}
