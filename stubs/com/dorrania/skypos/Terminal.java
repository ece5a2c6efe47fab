package com.dorrania.skypos;

import com.dorrania.skypos.data.Rpc;
import com.dorrania.skypos.data.RpcError;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.payneteasy.tlv.BerTlv;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the card-payment POS terminal, a device that is not rebuilt here. It speaks the
 * driver's protocol (JSON-RPC in BER-TLV frames) over a pair of byte streams, answering each
 * request from its params and from the operations it has done so far. Operations and host sessions
 * go to its processing host (see {@link Host}) through the driver's TCP link: Connect, SendData,
 * ReceiveData, Disconnect.
 */
public class Terminal extends Thread {

    private static final List<String> METHODS = Arrays.asList("Transaction", "Reconciliation", "ShortReport",
            "FullReport", "ServiceMenu", "TestConnectionWithHost", "UploadLogs", "SessionTMS", "Activation");

    private final Gson gson = new Gson();
    private final DataInputStream in;
    private final OutputStream out;
    private final InetSocketAddress host;
    private final List<JsonObject> journal = new ArrayList<>();
    private int reconciled;
    private int id = 1000;
    /** Once this many operations stand since the last reconciliation, each result asks for one. */
    public volatile int reconciliationLimit = 100;
    /** Every method the driver asked for, in order. */
    public final List<String> methods = new CopyOnWriteArrayList<>();

    public Terminal(InputStream in, OutputStream out, InetSocketAddress host) {
        this.in = new DataInputStream(in);
        this.out = out;
        this.host = host;
        setDaemon(true);
        start();
    }

    @Override
    public void run() {
        try {
            while (true) {
                answer(read());
            }
        } catch (IOException | InterruptedException e) {
            // the link is closed
        }
    }

    private void answer(Rpc request) throws IOException, InterruptedException {
        String method = request.getMethod();
        methods.add(method);
        if (method.equals("TestConnection") || method.equals("Reboot")) {
            reply(request.getId(), method.equals("Reboot") ? "Started" : "OK");
            return;
        }
        if (!METHODS.contains(method)) {
            Rpc error = new Rpc();
            error.setId(request.getId());
            error.setError(RpcError.notFoundError());
            send(error);
            return;
        }
        reply(request.getId(), "Started");
        // a moment's work on the device, so that "Started" comes apart from the next frame
        Thread.sleep(200);
        JsonObject result = object("State", "Success");
        List<JsonObject> batch = journal.subList(reconciled, journal.size());
        switch (method) {
            case "Transaction":
                result = transaction(request.getParams());
                break;
            case "Reconciliation":
                printTotals(batch);
                reconciled = journal.size();
                call("ReconciliationResult", result);
                return;
            case "ShortReport":
                printTotals(batch);
                break;
            case "FullReport":
                for (JsonObject operation : batch) {
                    print(operation);
                }
                break;
            case "ServiceMenu":
                break;
            default:
                result = host(object("Op", method));
        }
        result.addProperty("Method", method);
        result.addProperty("NeedReconciliation", journal.size() - reconciled >= reconciliationLimit);
        call("Result", result);
    }

    private JsonObject transaction(JsonObject params) throws IOException {
        String operation = params.get("Operation").getAsString();
        call("Status", object("Status", "Present card", "TimeoutMs", 30000));
        if ("break".equals(call("ContinueTransaction", null).getResult())) {
            return object("State", "Cancelled");
        }
        JsonObject original = null;
        for (JsonObject done : journal) {
            if (operation.equals("ReversalLast") || done.get("Rrn").equals(params.get("Rrn"))) {
                original = done;
            }
        }
        if (original == null && !operation.equals("Purchase")) {
            return object("State", "Declined");
        }
        JsonObject request = object("Op", operation, "Amount",
                (params.has("Amount") ? params : original).get("Amount").getAsString());
        JsonObject answer = host(request);
        if (answer.has("Rrn")) {
            request.add("Rrn", answer.get("Rrn"));
            journal.add(request);
        }
        print(request);
        call("Print", answer.get("State").getAsString());
        return answer;
    }

    private void print(JsonObject operation) throws IOException {
        call("Print", operation.get("Op").getAsString() + " " + amount(operation) + " RUB");
        if (operation.has("Rrn")) {
            call("Print", "RRN " + operation.get("Rrn").getAsString());
        }
    }

    private void printTotals(List<JsonObject> batch) throws IOException {
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject operation : batch) {
            BigDecimal amount = amount(operation);
            total = operation.get("Op").getAsString().equals("Purchase") ? total.add(amount) : total.subtract(amount);
        }
        call("Print", "Operations " + batch.size());
        call("Print", "Total " + total + " RUB");
    }

    private static BigDecimal amount(JsonObject operation) {
        return new BigDecimal(operation.get("Amount").getAsString()).movePointLeft(2);
    }

    /** One request line to the host and its answer, through the driver's link. */
    private JsonObject host(JsonObject request) throws IOException {
        call("Connect", object("Host", host.getHostString(), "Port", host.getPort(), "TimeoutMs", 5000));
        byte[] line = (request + "\n").getBytes(StandardCharsets.UTF_8);
        call("SendData", object("Data", Utils.encodeBase64(line), "TimeoutMs", 5000));
        String received = call("ReceiveData", object("Bytes", 4096, "TimeoutMs", 5000)).getResult();
        call("Disconnect", null);
        if (received == null) {
            return object("State", "NoConnection");
        }
        String answer = new String(Utils.decodeBase64(received), StandardCharsets.UTF_8);
        return JsonParser.parseString(answer).getAsJsonObject();
    }

    private JsonObject object(Object... namesAndValues) {
        JsonObject object = new JsonObject();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            object.add((String) namesAndValues[i], gson.toJsonTree(namesAndValues[i + 1]));
        }
        return object;
    }

    private Rpc call(String method, Object params) throws IOException {
        Rpc rpc = new Rpc();
        rpc.setId(++id);
        rpc.setMethod(method);
        rpc.setParams(gson.toJsonTree(params));
        send(rpc);
        return read();
    }

    private void reply(Integer requestId, String result) throws IOException {
        Rpc rpc = new Rpc();
        rpc.setId(requestId);
        rpc.setResult(result);
        send(rpc);
    }

    private void send(Rpc rpc) throws IOException {
        for (BerTlv tlv : SkyTlvParser.toBytes(gson.toJson(rpc), 8192).getList()) {
            out.write(SkyTlvParser.toBytes(tlv));
            out.flush();
        }
    }

    /** Reads whole frames (tag, length, value) until they make a message. */
    private Rpc read() throws IOException {
        ByteArrayOutputStream frames = new ByteArrayOutputStream();
        while (true) {
            int b = copy(frames);
            if ((b & 0x1F) == 0x1F) {
                while ((copy(frames) & 0x80) != 0) {
                    // the tag goes on
                }
            }
            int length = copy(frames);
            if ((length & 0x80) != 0) {
                int count = length & 0x7F;
                for (length = 0; count > 0; count--) {
                    length = length << 8 | copy(frames);
                }
            }
            byte[] value = new byte[length];
            in.readFully(value);
            frames.write(value, 0, length);
            try {
                return gson.fromJson(SkyTlvParser.parseMessage(frames.toByteArray()), Rpc.class);
            } catch (RuntimeException incomplete) {
                // more packages follow
            }
        }
    }

    private int copy(ByteArrayOutputStream frames) throws IOException {
        int b = in.readUnsignedByte();
        frames.write(b);
        return b;
    }
}
