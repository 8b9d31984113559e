/*
 * Acts as a network client for the server tests: one socket on the loopback address, one JSON
 * object sent per line and one reply line read back. A player says hello first, which stores the
 * market id that every later send copies into its events. send then stamps the event, signs its
 * canonical payload with the chosen keys and reads the refused field of the answer.
 */
package io.github.torravan.economiesmod.core.net;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.torravan.economiesmod.core.Event;
import io.github.torravan.economiesmod.core.EventCanonical;
import io.github.torravan.economiesmod.core.PlayerKeys;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A player on a loopback connection, speaking the server's protocol. */
final class TestPlayer implements AutoCloseable {
    final UUID id;
    /**
     * A fresh Ed25519 pair for each player; tests may sign with another player's keys to get a
     * refusal.
     */
    final PlayerKeys keys = PlayerKeys.generate(PlayerKeys.Algorithm.ED25519);
    private final Socket socket;
    private final BufferedReader in;
    private final Writer out;
    /**
     * Null until a hello answer carries a market id, so events sent before that go out with no
     * market id.
     */
    private UUID marketId;

    TestPlayer(int port, UUID id) throws Exception {
        this.id = id;
        socket = new Socket(InetAddress.getLoopbackAddress(), port);
        in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
    }

    /** The server's answer, or null when it closed the connection. */
    JsonObject call(JsonObject msg) throws IOException {
        // The newline ends the message for the server's line reader, and flush sends it now
        // instead of leaving it buffered.
        out.write(msg + "\n");
        out.flush();
        String line = in.readLine();
        return line == null ? null : JsonParser.parseString(line).getAsJsonObject();
    }

    JsonObject hello(String name, long after) throws IOException {
        JsonObject msg = new JsonObject();
        msg.addProperty("hello", name);
        msg.addProperty("userId", id.toString());
        msg.addProperty("after", after);
        JsonObject answer = call(msg);
        if (answer.has("marketId")) marketId = UUID.fromString(answer.get("marketId").getAsString());
        return answer;
    }

    String register() throws Exception {
        Event.KeyRegistered k = new Event.KeyRegistered();
        k.publicKey = keys.publicKeyString();
        return send(k, keys);
    }

    String send(Event e) throws Exception { return send(e, keys); }

    /** Fills in what the player leaves blank, signs with {@code signer}: null when appended, else why not. */
    String send(Event e, PlayerKeys signer) throws Exception {
        // A userId that is already set is kept, which lets a test send an event in another
        // player's name.
        if (e.userId == null) e.userId = id;
        e.marketId = marketId;
        e.clientEventId = UUID.randomUUID().toString();
        // Every field is set before signing, because the signature covers the canonical payload of
        // the finished event.
        e.timestamp = System.currentTimeMillis();
        JsonObject msg = new JsonObject();
        msg.addProperty("eventType", EventCanonical.typeOf(e));
        msg.add("event", new Gson().toJsonTree(e));
        msg.addProperty("signature", signer.sign(EventCanonical.canonicalPayload(e)));
        JsonElement refused = call(msg).get("refused");
        // A JSON null refusal means the event was appended.
        return refused.isJsonNull() ? null : refused.getAsString();
    }

    static Event.PlaceOrder bid(String item, long price, long amount) {
        Event.PlaceOrder p = new Event.PlaceOrder();
        p.itemId = item;
        p.isBid = true;
        p.price = price;
        p.amount = amount;
        return p;
    }

    /**
     * Blocks until the server sends another line or closes the connection; only the end of the
     * stream counts as closed.
     */
    boolean closedByServer() throws IOException { return in.readLine() == null; }

    @Override
    public void close() throws IOException { socket.close(); }
}
