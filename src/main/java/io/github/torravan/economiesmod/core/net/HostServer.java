package io.github.torravan.economiesmod.core.net;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.torravan.economiesmod.core.Event;
import io.github.torravan.economiesmod.core.EventCanonical;
import io.github.torravan.economiesmod.core.GameVersions;
import io.github.torravan.economiesmod.core.MarketState;
import io.github.torravan.economiesmod.core.PlayerKeys;
import io.github.torravan.economiesmod.core.SequencedEvent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

/**
 * The server program: hosts one market as a signed, hash-chained event log ({@code DIR/market.log}),
 * runs its bots, takes commands typed into its terminal and serves players over TCP, one JSON object
 * per line each way.
 *
 * <p>Every write happens on the one host thread, fed by a bounded queue ({@link #enqueueHostWork}).</p>
 */
public final class HostServer {

    /** The link the first line of a log points back to. */
    static final String GENESIS = "0".repeat(64);
    /** Work the host thread may have waiting before more is turned away. */
    static final int QUEUE_SIZE = 1024;

    private final Path dir;
    private final Properties config = new Properties();
    private final PlayerKeys hostKeys;
    private final MarketState state = new MarketState();
    /** Every log line; seq n is at index n - 1. */
    private final List<String> lines = new ArrayList<>();
    private final Writer log;
    private String lastHash = GENESIS;
    private final Set<UUID> denied = ConcurrentHashMap.newKeySet();
    /** The name each player last connected with. */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();
    private final Map<UUID, Set<Socket>> connections = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor host = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(QUEUE_SIZE), r -> {
                Thread t = new Thread(r, "market-host");
                t.setDaemon(true);
                return t;
            });
    private volatile BotRunner botRunner;

    /**
     * Reads {@code DIR/server.properties} (written with its defaults when missing) and the identity key
     * (made when missing), then replays {@code DIR/market.log}, or creates the market on an empty log.
     */
    HostServer(Path dir, boolean bots) throws IOException, GeneralSecurityException {
        this.dir = dir;
        Files.createDirectories(dir);
        loadConfig();
        Path keyFile = dir.resolve("server-identity.key");
        if (!Files.exists(keyFile)) PlayerKeys.generate(PlayerKeys.Algorithm.ED25519).saveTo(keyFile);
        hostKeys = PlayerKeys.load(keyFile);
        Path logFile = dir.resolve("market.log");
        if (Files.exists(logFile)) replay(Files.readAllLines(logFile, StandardCharsets.UTF_8));
        log = Files.newBufferedWriter(logFile, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        if (lines.isEmpty()) createMarket(bots);
        else if (bots) System.out.println("--bots changes nothing on a market that exists: its bots stay "
                + (state.botsEnabled() ? "on" : "off") + ", as they were when it was created");
    }

    public static void main(String[] args) throws Exception {
        Path dir = Paths.get("market");
        boolean bots = false;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--dir") && i + 1 < args.length) dir = Paths.get(args[++i]);
            else if (args[i].equals("--bots")) bots = true;
            else {
                System.err.println("usage: java -jar economiesmod-core.jar [--dir DIR] [--bots]");
                System.exit(2);
            }
        }
        HostServer server;
        try {
            server = new HostServer(dir, bots);
        } catch (IOException e) {
            System.err.println("not starting: " + e.getMessage());
            System.exit(1);
            return;
        }
        if (server.state().botsEnabled()) server.startBots(new BotRunner(server, dir.resolve("bots")));
        BotConsole.start(server);
        System.out.println("listening for players on port " + server.listen());
    }

    private void loadConfig() throws IOException {
        config.setProperty("port", "25580");
        config.setProperty("listing-fee", "1");
        config.setProperty("tax-bps", "200");
        config.setProperty("game-version", "");
        config.setProperty("denied", "");
        Path file = dir.resolve("server.properties");
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                config.load(r);
            }
        } else {
            saveConfig();
        }
        for (String id : config.getProperty("denied").split(","))
            if (!id.trim().isEmpty()) denied.add(UUID.fromString(id.trim()));
    }

    private void saveConfig() throws IOException {
        try (Writer w = Files.newBufferedWriter(dir.resolve("server.properties"), StandardCharsets.UTF_8)) {
            config.store(w, "market server settings");
        }
    }

    /** Applies every line of an existing log, checking each link and hash on the way. */
    private void replay(List<String> logLines) throws IOException {
        for (String line : logLines) {
            long seq = lines.size() + 1;
            SequencedEvent se = null;
            try {
                se = EventCanonical.fromLine(line);
            } catch (RuntimeException unreadable) {
                // Left null: an unreadable line is refused below like a broken one.
            }
            if (se == null || se.event == null || se.seq != seq || !lastHash.equals(se.prevHash)
                    || !hashOf(se).equals(se.hash))
                throw new IOException("market.log does not hold at seq " + seq + ": its link or its hash is broken");
            state.apply(se, false);
            lines.add(line);
            lastHash = se.hash;
        }
    }

    private void createMarket(boolean bots) throws IOException, GeneralSecurityException {
        Event.MarketCreated m = new Event.MarketCreated();
        m.marketId = UUID.randomUUID();
        m.authorityKey = hostKeys.publicKeyString();
        m.botsEnabled = bots;
        m.listingFee = Long.parseLong(config.getProperty("listing-fee").trim());
        m.taxBps = Integer.parseInt(config.getProperty("tax-bps").trim());
        m.gameVersion = GameVersions.toWire(config.getProperty("game-version"));
        String refused = appendAsHost(m);
        if (refused != null) throw new IOException("could not create the market: " + refused);
        System.out.println("created market " + m.marketId + (bots ? " with bots" : " without bots"));
    }

    /** Stamps an event, signs it with this server's key and appends it: null when appended, else why not. */
    private String appendAsHost(Event e) throws IOException, GeneralSecurityException {
        e.clientEventId = UUID.randomUUID().toString();
        e.timestamp = System.currentTimeMillis();
        return appendSignedEvent(e, hostKeys.sign(EventCanonical.canonicalPayload(e)));
    }

    /** SHA-256, in hex, of the previous hash, seq, event type, canonical payload and signature. */
    static String hashOf(SequencedEvent se) {
        String text = se.prevHash + "\n" + se.seq + "\n" + se.eventType + "\n"
                + EventCanonical.canonicalPayload(se.event) + "\n" + se.signature;
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("this Java has no SHA-256", e);
        }
    }

    /** Starts the bots; {@link #botRunner} answers with them from then on. */
    void startBots(BotRunner runner) {
        try {
            runner.start();
            botRunner = runner;
        } catch (IOException e) {
            System.out.println("[bots] the bots are not running: " + e.getMessage());
        }
    }

    public MarketState state() { return state; }

    public PlayerKeys hostKeys() { return hostKeys; }

    /** The running bots, or null when they are not running. */
    public BotRunner botRunner() { return botRunner; }

    /** Hands work to the host thread; false when its queue is full. */
    public boolean enqueueHostWork(Runnable work) {
        try {
            host.execute(work);
            return true;
        } catch (RejectedExecutionException full) {
            return false;
        }
    }

    /**
     * Checks an event and its signature and, when both hold, appends it to the log and applies it. Runs
     * on the host thread.
     *
     * @return null when appended, otherwise why not
     */
    public String appendSignedEvent(Event e, String signature) throws IOException {
        if (!(e instanceof Event.MarketCreated) && !Objects.equals(e.marketId, state.marketId()))
            return "this event is for another market";
        if (e.userId != null && denied.contains(e.userId) && !MarketState.byAuthority(e))
            return "you are denied on this server";
        String key = state.signerKey(e);
        if (key == null || !PlayerKeys.verify(key, EventCanonical.canonicalPayload(e), signature))
            return "the signature does not verify";
        String why = state.check(e);
        if (why != null) return why;
        SequencedEvent se = new SequencedEvent();
        se.seq = lines.size() + 1;
        se.prevHash = lastHash;
        se.eventType = EventCanonical.typeOf(e);
        se.event = e;
        se.signature = signature;
        se.hash = hashOf(se);
        String line = EventCanonical.toLine(se);
        log.write(line + "\n");
        log.flush();
        synchronized (lines) {
            lines.add(line);
        }
        lastHash = se.hash;
        state.apply(se, true);
        return null;
    }

    /** A bot's name, else the name a player connected with, else null. */
    public String nameOf(UUID id) {
        Lock read = state.readLock();
        read.lock();
        try {
            String bot = state.botName(id);
            return bot != null ? bot : names.get(id);
        } finally { read.unlock(); }
    }

    /**
     * The registered player a word names: their full id, a unique id prefix of four or more characters, or a
     * unique connected name in any case. Null when none or several match.
     */
    public UUID resolvePlayer(String typed) {
        String want = typed.toLowerCase(Locale.ROOT);
        Set<UUID> found = new HashSet<>();
        Lock read = state.readLock();
        read.lock();
        try {
            for (UUID id : state.registeredUsers()) {
                if (state.isBot(id)) continue;
                if (id.toString().equals(want)) return id;
                if (want.length() >= 4 && id.toString().startsWith(want)) found.add(id);
                if (typed.equalsIgnoreCase(names.get(id))) found.add(id);
            }
        } finally { read.unlock(); }
        return found.size() == 1 ? found.iterator().next() : null;
    }

    private String describe(UUID player) {
        String name = nameOf(player);
        return name != null ? name : player.toString().substring(0, 8);
    }

    /** Takes all of a player's orders off the book, by an event signed with this server's key. */
    public void cancelOrdersOf(UUID player, String reason, Consumer<String> out) {
        if (!hostKeys.publicKeyString().equals(state.botAuthorityKey())) {
            out.accept("cannot cancel orders here: that needs this server to have created the market");
            return;
        }
        String who = describe(player);
        boolean accepted = enqueueHostWork(() -> {
            int n = state.restingOrdersOf(player).size();
            Event.OrdersCancelled e = new Event.OrdersCancelled();
            e.userId = player;
            e.marketId = state.marketId();
            e.reason = reason;
            String refused;
            try {
                refused = appendAsHost(e);
            } catch (IOException | GeneralSecurityException ex) {
                refused = "could not write: " + ex.getMessage();
            }
            out.accept(refused == null ? "took " + n + " order" + (n == 1 ? "" : "s") + " of " + who + " off the book"
                    : "could not cancel the orders of " + who + ": " + refused);
        });
        if (!accepted) out.accept("the server is too busy right now, try again");
    }

    /** Denies a player in the config, closes their connections, then cancels their orders. */
    public void banPlayer(UUID player, String reason, Consumer<String> out) {
        denied.add(player);
        synchronized (config) {
            List<String> ids = new ArrayList<>();
            for (UUID id : denied) ids.add(id.toString());
            config.setProperty("denied", String.join(",", ids));
            try {
                saveConfig();
            } catch (IOException e) {
                out.accept("could not save server.properties, the ban lasts until a restart: " + e.getMessage());
            }
        }
        Set<Socket> open = connections.remove(player);
        if (open != null) for (Socket s : open) close(s);
        out.accept("banned " + describe(player) + (reason != null ? " (" + reason + ")" : ""));
        cancelOrdersOf(player, reason != null ? reason : "banned by the server's operator", out);
    }

    // === players ===

    /** Listens for players on the configured port, and returns the port it listens on. */
    int listen() throws IOException {
        ServerSocket listener = new ServerSocket(Integer.parseInt(config.getProperty("port").trim()));
        new Thread(() -> {
            while (true) {
                try {
                    Socket s = listener.accept();
                    Thread t = new Thread(() -> serve(s), "player");
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "player-listener").start();
        return listener.getLocalPort();
    }

    /** One connection: hello and catch-up, then signed events, each answered on one line. */
    private void serve(Socket socket) {
        UUID user = null;
        try (Socket s = socket;
             BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
             Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = in.readLine()) != null) {
                JsonObject msg = JsonParser.parseString(line).getAsJsonObject();
                JsonObject reply = new JsonObject();
                if (msg.has("hello")) {
                    UUID id = UUID.fromString(msg.get("userId").getAsString());
                    if (denied.contains(id)) {
                        reply.addProperty("refused", "you are denied on this server");
                        out.write(reply + "\n");
                        out.flush();
                        return;
                    }
                    user = id;
                    names.put(id, msg.get("hello").getAsString());
                    connections.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(s);
                    reply.addProperty("marketId", state.marketId().toString());
                    reply.addProperty("lines", LineCodec.pack(linesAfter(msg.has("after") ? msg.get("after").getAsLong() : 0)));
                } else {
                    Event e = EventCanonical.read(msg.get("eventType").getAsString(), msg.get("event"));
                    reply.addProperty("clientEventId", e == null ? null : e.clientEventId);
                    reply.addProperty("refused", submit(user, e, msg.has("signature") ? msg.get("signature").getAsString() : null));
                }
                out.write(reply + "\n");
                out.flush();
            }
        } catch (IOException | RuntimeException e) {
            // A broken, closed or garbled connection ends only itself.
        } finally {
            Set<Socket> open = user == null ? null : connections.get(user);
            if (open != null) open.remove(socket);
        }
    }

    private List<String> linesAfter(long seq) {
        synchronized (lines) {
            return new ArrayList<>(lines.subList((int) Math.max(0, Math.min(seq, lines.size())), lines.size()));
        }
    }

    /** A player's event through the host queue: null when appended, otherwise why not. */
    private String submit(UUID user, Event e, String signature) {
        if (user == null) return "say hello first";
        if (e == null) return "there is no such event type";
        if (!user.equals(e.userId)) return "you can only send events of your own";
        CompletableFuture<String> answer = new CompletableFuture<>();
        boolean accepted = enqueueHostWork(() -> {
            try {
                answer.complete(appendSignedEvent(e, signature));
            } catch (IOException ex) {
                answer.complete("could not write: " + ex.getMessage());
            }
        });
        return accepted ? answer.join() : "the server is too busy right now, try again";
    }

    private static void close(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
            // Closing is all that was wanted.
        }
    }
}
