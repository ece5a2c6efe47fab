package com.dorrania.skypos;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the terminal's processing host, a server that is not rebuilt here: a TCP server on
 * this machine's loopback address, at the port it is given (0: any free one). Each connection
 * carries one JSON request line and gets one line back. An operation up to the limit is approved
 * with a new RRN, one above it declined; a TMS session asks for a reboot while an update is
 * pending; an activation gets the TMS address and a new key; anything else succeeds.
 */
public class Host extends Thread {

    public final ServerSocket server;
    /** The largest amount approved, in minor units. */
    public volatile BigDecimal limit = new BigDecimal(1000000);
    /** A pending update: the next TMS session asks the terminal to reboot. */
    public volatile boolean update;
    private long rrn;

    public Host(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        setDaemon(true);
        start();
    }

    public InetSocketAddress address() {
        return (InetSocketAddress) server.getLocalSocketAddress();
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                JsonObject answer = answer(JsonParser.parseString(reader.readLine()).getAsJsonObject());
                socket.getOutputStream().write((answer + "\n").getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                // the server is closed, or the caller went away
            }
        }
    }

    private JsonObject answer(JsonObject request) {
        JsonObject answer = new JsonObject();
        String op = request.get("Op").getAsString();
        if (request.has("Amount")) {
            boolean approved = request.get("Amount").getAsBigDecimal().compareTo(limit) <= 0;
            answer.addProperty("State", approved ? "Approved" : "Declined");
            if (approved) {
                answer.addProperty("Rrn", String.format("%012d", ++rrn));
            }
            return answer;
        }
        answer.addProperty("State", "Success");
        if (op.equals("SessionTMS")) {
            answer.addProperty("NeedToReboot", update);
            update = false;
        } else if (op.equals("Activation")) {
            answer.addProperty("Tms", address().toString());
            answer.addProperty("Keys", UUID.randomUUID().toString());
        }
        return answer;
    }
}
