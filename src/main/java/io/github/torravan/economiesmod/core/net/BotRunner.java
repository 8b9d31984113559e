package io.github.torravan.economiesmod.core.net;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.github.torravan.economiesmod.core.BotBrain;
import io.github.torravan.economiesmod.core.BotRules;
import io.github.torravan.economiesmod.core.Event;
import io.github.torravan.economiesmod.core.EventCanonical;
import io.github.torravan.economiesmod.core.MarketState;
import io.github.torravan.economiesmod.core.PlayerKeys;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * Runs the market's bots on this server, each trading under its own key, with the host's identity key
 * acting as the bots' authority for spawning, pausing, resuming and production.
 *
 * <p>Two schedulers: {@link Mode#TICK} runs a bot on the ticker, {@link Mode#THREADS} runs it on the pool
 * with an offset. A bot's scheduler is kept in {@code bots.json}, not in the event log.
 */
public final class BotRunner {

    /** How a bot is scheduled on a server. The name is what the command takes and what is typed. */
    public enum Mode {
        TICK, THREADS;

        /** The short word shown in listings, parsed back by {@link #parse}. */
        public String word() { return name().toLowerCase(Locale.ROOT); }

        /** The scheduler named on the command line or in a command, or null when it is not one of them. */
        public static Mode parse(String s) {
            if (s == null) return null;
            switch (s.toLowerCase(Locale.ROOT)) {
                // Accepts the plural as well, and "pool" for threads.
                case "tick": case "ticks": return TICK;
                case "thread": case "threads": case "pool": return THREADS;
                default: return null;
            }
        }
    }

    /**
     * How long things take, and where the time comes from — every timing dial in one place, so tests can
     * move them.
     */
    static final class Timing {
        /**
         * 50 ms is 20 ticks a second. Producers then decide every 30 s, makers every 10 s, and
         * production runs once a minute.
         */
        long tickMs = 50L;
        /** Ticks between a producer's decisions. */
        int producerEvery = 600;
        /** Ticks between a maker's decisions — every ten seconds at the default tick. */
        int makerEvery = 200;
        /** Ticks between production deliveries. */
        int productionEvery = 1200;
        /** Threads in the pool that runs {@link Mode#THREADS} bots. */
        int poolSize = 4;
        /**
         * Eight actions in hand, with one coming back every 15 seconds.
         */
        int budgetCapacity = 8;
        long budgetRefillMs = 15_000L;
        /** The clock. */
        LongSupplier clock = System::currentTimeMillis;

        /**
         * Any type other than "producer" uses the maker interval.
         */
        int every(String type) { return BotRules.PRODUCER.equals(type) ? producerEvery : makerEvery; }
    }

    private final HostServer server;
    private final Path dir;
    private final Path registryFile;
    private final Timing timing;
    private final Gson gson = new Gson();
    /** Living bots by id. */
    private final Map<UUID, Running> running = new ConcurrentHashMap<>();
    /** Scheduler choices, by bot id. Kept out of the event log. */
    private final Map<String, String> modes = new ConcurrentHashMap<>();
    private final AtomicLong tick = new AtomicLong();
    /** Drives every bot under {@link Mode#TICK}. */
    private ScheduledExecutorService ticker;
    /** Drives every bot under {@link Mode#THREADS}. Fixed in size; offsets decide which bot goes when. */
    private ScheduledExecutorService pool;
    /** Keeps at most one production pass queued behind itself — see {@link #queueProduction}. */
    private final AtomicBoolean productionQueued = new AtomicBoolean();

    public BotRunner(HostServer server, Path dir) { this(server, dir, new Timing()); }

    BotRunner(HostServer server, Path dir, Timing timing) {
        this.server = server;
        this.dir = dir;
        this.registryFile = dir.resolve("bots.json");
        this.timing = timing;
    }

    /** One living bot. */
    private final class Running {
        final UUID id;
        final String type;
        final PlayerKeys keys;
        final BotBrain brain;
        final Mode mode;
        final int offset;
        /**
         * Starts full at creation, so every rebuild of a bot hands it a fresh bucket.
         */
        final Budget budget = new Budget(timing.budgetCapacity, timing.budgetRefillMs,
                timing.clock.getAsLong());
        final Map<String, Object> memory = new HashMap<>();
        final AtomicBoolean pending = new AtomicBoolean();
        /** When its next decision falls due. */
        volatile ScheduledFuture<?> task;
        volatile String lastRefusal;

        Running(UUID id, String type, PlayerKeys keys, BotBrain brain, Mode mode) {
            this.id = id;
            this.type = type;
            this.keys = keys;
            this.brain = brain;
            this.mode = mode;
            // Offsets keep counting across every bot this runner builds, including bots rebuilt by
            // a restart.
            this.offset = nextOffset.getAndIncrement();
        }
    }

    /** Which offset the next bot is given, so bots spread out over the ticks. */
    private final AtomicInteger nextOffset = new AtomicInteger();

    /** Starts the scheduler and brings every bot this market owns back to trading. */
    public synchronized void start() throws IOException {
        MarketState st = server.state();
        // appendAsAuthority signs with the host keys, so nothing starts unless those keys are the
        // ones the market names as its bots' authority.
        if (!st.botsEnabled()) throw new IOException("this market has no bots");
        if (!st.botAuthorityKey().equals(server.hostKeys().publicKeyString()))
            throw new IOException("this market's bots answer to a different key than this server's "
                    + "identity key (server-identity.key) — was it replaced?");
        Files.createDirectories(dir);
        // Modes must be loaded before the loop below, which reads them through run.
        loadModes();

        // One thread, so tick passes never overlap one another.
        ticker = Executors.newSingleThreadScheduledExecutor(r -> daemon(r, "bot-ticker"));
        AtomicInteger n = new AtomicInteger();
        pool = Executors.newScheduledThreadPool(timing.poolSize,
                r -> daemon(r, "bot-pool-" + n.incrementAndGet()));

        int resumed = 0;
        for (Map.Entry<UUID, MarketState.BotRecord> e : st.bots().entrySet())
            if (run(e.getKey(), e.getValue()) && !e.getValue().paused()) resumed++;
        // Started last, so the very first tick already sees every loaded bot.
        ticker.scheduleAtFixedRate(this::onTick, timing.tickMs, timing.tickMs, TimeUnit.MILLISECONDS);
        System.out.println("[bots] running " + resumed + " of " + st.bots().size() + " bot"
                + (st.bots().size() == 1 ? "" : "s") + " (type 'help' for commands)");
    }

    /** Stops every bot. */
    public synchronized void stop() {
        // shutdownNow interrupts work already running. The tick counter and offsets are not reset,
        // so a later start carries on from them.
        if (ticker != null) ticker.shutdownNow();
        if (pool != null) pool.shutdownNow();
        ticker = null;
        pool = null;
        running.clear();
    }

    private static Thread daemon(Runnable r, String name) {
        Thread t = new Thread(r, name);
        t.setDaemon(true);
        return t;
    }

    /** Loads one registered bot and, unless it is paused, schedules it. False when it cannot run here. */
    private boolean run(UUID id, MarketState.BotRecord record) {
        String name = server.state().botName(id);
        PlayerKeys keys;
        try {
            keys = PlayerKeys.load(keyFile(id));
        } catch (Exception e) {
            System.err.println("[bots] " + name + " cannot act: its key file "
                    + keyFile(id).getFileName() + " is missing or unreadable");
            return false;
        }
        BotBrain brain = BotBrain.forType(record.type, record.algorithmVersion);
        if (brain == null) {
            System.err.println("[bots] " + name + " cannot act: this version of the mod has no "
                    + record.type + " algorithm version " + record.algorithmVersion);
            return false;
        }
        // A bot with no saved word, or an unknown one, runs on the tick scheduler.
        Mode mode = Mode.parse(modes.get(id.toString()));
        Running r = new Running(id, record.type, keys, brain, mode == null ? Mode.TICK : mode);
        running.put(id, r);
        // Paused bots still enter running, so resume has something to schedule.
        if (!record.paused()) schedule(r);
        return true;
    }

    /** Arms a bot's next decision on the pool. Under {@link Mode#TICK} the ticker owns it instead. */
    private void schedule(Running r) {
        // Tick bots need no task of their own, since onTick picks them out by mode. Before start,
        // pool is null and nothing is armed.
        if (r.mode != Mode.THREADS || pool == null) return;
        long every = timing.every(r.type) * timing.tickMs;
        // The offset spreads bots out so they do not all fall due at once.
        long first = (r.offset * 997L) % every + 1;
        // Fixed delay, so a slow decision pushes the next one back rather than letting runs pile
        // up. Wrapping in safely keeps one exception from ending the repeating task.
        r.task = pool.scheduleWithFixedDelay(() -> safely(() -> act(r)), first, every, TimeUnit.MILLISECONDS);
    }

    /** Cancels a bot's next decision. Its pending flag is left to resolve on its own. */
    private void unschedule(Running r) {
        ScheduledFuture<?> t = r.task;
        // cancel(false) lets a decision that is already running finish.
        if (t != null) t.cancel(false);
        r.task = null;
    }

    private static void safely(Runnable work) {
        try {
            work.run();
        } catch (Throwable t) {
            // Report and carry on, so one failure does not stop the scheduler.
            System.err.println("[bots] " + t);
        }
    }

    // === the two schedulers, and the deliveries ===

    /** Advances time by one step. This is the whole of the tick mode. */
    private void onTick() {
        // An exception escaping a fixed-rate task would stop every later tick, so the whole pass
        // is wrapped.
        safely(() -> {
            long t = tick.incrementAndGet();
            // At the defaults, 1,200 ticks of 50 ms make one production pass a minute. The pass is
            // only queued here and never runs on the ticker.
            if (t % timing.productionEvery == 0) queueProduction();
            // A tick bot acts when tick plus offset is a multiple of its interval. A maker with
            // offset 5 acts at ticks 195, 395, 595 and so on.
            for (Running r : running.values())
                if (r.mode == Mode.TICK && (t + r.offset) % timing.every(r.type) == 0) act(r);
        });
    }

    /**
     * One bot's time to act. Reads the market under the read lock, signs the batch, and hands the writing
     * to the host queue.
     */
    private void act(Running r) {
        if (r.pending.get()) return;     // its last order is still waiting its turn at the host
        MarketState state = server.state();
        List<Event.BotAction> actions;
        UUID marketId;
        Lock read = state.readLock();
        read.lock();
        try {
            MarketState.BotRecord record = state.bot(r.id);
            // A bot paused since it was scheduled, or gone from the market, decides nothing.
            if (record == null || record.paused()) return;
            marketId = state.marketId();
            actions = r.brain.tick(new BotBrain.BotView(r.id, state, r.memory, tick.get(),
                    timing.clock.getAsLong()));
        } finally { read.unlock(); }
        // An empty decision spends no budget.
        if (actions == null || actions.isEmpty()) return;
        // At most 8 actions per decision, and only as many as the budget allows.
        int wanted = Math.min(actions.size(), BotRules.MAX_ACTIONS_PER_BATCH);
        // Tokens are spent here, before signing and before the host takes the batch. They are not
        // handed back if either of those fails.
        int allowed = r.budget.take(wanted, timing.clock.getAsLong());
        if (allowed == 0) return;
        Event.BotActions batch = new Event.BotActions();
        batch.userId = r.id;
        batch.marketId = marketId;
        batch.clientEventId = UUID.randomUUID().toString();
        batch.timestamp = timing.clock.getAsLong();
        // Copies the slice, so the batch does not share a view into the brain's list.
        batch.actions = new ArrayList<>(actions.subList(0, allowed));
        final String signature;
        try {
            // Signs the canonical form with every field already set. Any change to the batch after
            // this point would no longer match the signature.
            signature = r.keys.sign(EventCanonical.canonicalPayload(batch));
        } catch (GeneralSecurityException e) {
            report(r, "could not sign: " + e.getMessage());
            return;
        }
        // Set before the work is queued, so a decision falling due in the meantime is skipped. The
        // queued work clears it in its finally; if the queue refuses the work, it is cleared at
        // once below.
        r.pending.set(true);
        boolean accepted = server.enqueueHostWork(() -> {
            try {
                String refused = server.appendSignedEvent(batch, signature);
                // Clearing on success lets the same complaint print again if it comes back later.
                if (refused != null) report(r, refused); else r.lastRefusal = null;
            } catch (IOException e) {
                report(r, "could not write: " + e.getMessage());
            } finally { r.pending.set(false); }
        });
        // Refused work never runs its finally, so pending is released here.
        if (!accepted) r.pending.set(false);
    }

    /** Says why a bot's order was refused, once — a swarm repeating one complaint every tick is noise. */
    private void report(Running r, String why) {
        // Only a reason that differs from the last one is printed.
        if (why.equals(r.lastRefusal)) return;
        r.lastRefusal = why;
        System.out.println("[bots] " + server.state().botName(r.id) + ": " + why);
    }

    /**
     * Queues one production pass on the host queue, unless one is already queued. The caller is the
     * timer thread, so nothing here blocks it.
     */
    private void queueProduction() {
        // Only the caller that flips the flag from false to true queues a pass. The flag drops
        // once the pass has run, or straight away if the queue refuses it, so passes never stack
        // up.
        if (!productionQueued.compareAndSet(false, true)) return;
        boolean accepted = server.enqueueHostWork(() -> {
            try { produceOwed(); } finally { productionQueued.set(false); }
        });
        if (!accepted) productionQueued.set(false);
    }

    /**
     * One production pass: everything every producer has earned since it was last paid, up to the cap.
     * Runs on the host thread.
     */
    private void produceOwed() {
        MarketState state = server.state();
        long now = timing.clock.getAsLong();
        for (Map.Entry<UUID, MarketState.BotRecord> e : state.bots().entrySet()) {
            UUID id = e.getKey();
            MarketState.BotRecord record = e.getValue();
            if (record.paused()) continue;
            // Per item: a bot is paid for each item it produces.
            for (String item : BotRules.ITEMS) {
                if (!record.produces(item)) continue;
                long owed = BotRules.productionAllowance(now - record.lastProducedAt(item));
                // Allowances below 16 produce nothing in this pass.
                if (owed < BotRules.PRODUCTION_LOT) continue;
                // Everything it is holding: free in its wallet or resting on the book.
                long holding = state.itemBalances().getBalance(id, item)
                        + state.restingVolume(id, item, false);
                // Tops the holding up to the ceiling and no further. With 40 owed, a ceiling of 64
                // and 50 held, 14 are produced. A holding at or over the ceiling gives zero or
                // less and is skipped.
                long amount = Math.min(owed,
                        BotRules.productionCeiling(record.algorithmVersion) - holding);
                if (amount <= 0) continue;
                Event.BotProduced bp = new Event.BotProduced();
                bp.userId = id;
                bp.itemId = item;
                bp.amount = amount;
                // Refusals here are printed every time, not filtered through report.
                String refused = appendAsAuthority(bp, now);
                if (refused != null)
                    System.out.println("[bots] " + state.botName(id) + " could not produce " + item
                            + ": " + refused);
            }
        }
    }

    /** Signs an event as the host and appends it. Null on success, otherwise why. */
    private String appendAsAuthority(Event e, long now) {
        // The fields are set before the payload is built, so the signature covers them.
        e.marketId = server.state().marketId();
        e.clientEventId = UUID.randomUUID().toString();
        e.timestamp = now;
        try {
            return server.appendSignedEvent(e, server.hostKeys().sign(EventCanonical.canonicalPayload(e)));
        } catch (GeneralSecurityException ex) {
            return "could not sign: " + ex.getMessage();
        } catch (IOException ex) {
            return "could not write: " + ex.getMessage();
        }
    }

    // === the commands ===

    /**
     * Spawns {@code count} bots, each with a fresh key, on the named scheduler, stopping at the first
     * failure. The work waits its turn at the host queue; {@code reply} hears one line per bot.
     */
    public void spawn(String type, int count, Mode mode, Consumer<String> reply) {
        spawn(type, count, mode, null, reply);
    }

    /** As {@link #spawn}, naming which item a producer should make (null picks the least covered). */
    public void spawn(String type, int count, Mode mode, String product,
                      Consumer<String> reply) {
        // All count spawns run in order as one unit of host work.
        boolean accepted = server.enqueueHostWork(() -> {
            for (int i = 0; i < count; i++) {
                String outcome;
                try {
                    outcome = spawnOne(type, mode, product);
                } catch (Exception e) {
                    outcome = "could not spawn a " + type + ": " + e.getMessage();
                }
                reply.accept(outcome);
                // Every failure line begins with "could not". The loop relies on that prefix to
                // stop, so spawnOne must keep it.
                if (outcome.startsWith("could not")) break;
            }
        });
        if (!accepted) reply.accept("the server is too busy right now, try again");
    }

    /** The version {@code spawn} stamps on new bots, or 0 to stamp the one current at the time. */
    private int spawnVersion = 0;
    /** Lets a test stamp old versions without the command ever offering to. */
    void useSpawnVersion(int version) { this.spawnVersion = version; }

    /** The item a producer should make when nobody names one: the one the market has fewest makers of. */
    private static String leastProduced(MarketState state) {
        Map<String, Integer> count = new HashMap<>();
        for (MarketState.BotRecord r : state.bots().values())
            if (r.product != null) count.merge(r.product, 1, Integer::sum);
        // Strict less-than keeps the earliest item in ITEMS on a tie. Items nobody makes count as
        // zero, and bots with no product are not counted.
        String best = BotRules.ITEMS.get(0);
        for (String item : BotRules.ITEMS)
            if (count.getOrDefault(item, 0) < count.getOrDefault(best, 0)) best = item;
        return best;
    }

    /** @return a line for the spawner: what happened, or why not. */
    private String spawnOne(String type, Mode mode, String product) throws Exception {
        MarketState state = server.state();
        // At most 8 bots of a type per market.
        int existing = state.botCount(type);
        if (existing >= BotRules.MAX_PER_TYPE) {
            return "could not spawn a " + type + ": this market already has " + BotRules.MAX_PER_TYPE
                    + ", the most it can have";
        }
        // A positive spawnVersion overrides the current version.
        int version = spawnVersion > 0 ? spawnVersion : BotBrain.currentVersion(type);
        BotBrain brain = BotBrain.forType(type, version);
        if (brain == null) return "could not spawn a " + type + ": no algorithm for it";

        UUID id = UUID.randomUUID();
        PlayerKeys keys = PlayerKeys.generate(PlayerKeys.Algorithm.ED25519);
        Files.createDirectories(dir);
        keys.saveTo(keyFile(id));           // on disk before the market refers to it

        Event.KeyRegistered kr = new Event.KeyRegistered();
        kr.userId = id;
        kr.publicKey = keys.publicKeyString();
        kr.marketId = state.marketId();
        kr.clientEventId = UUID.randomUUID().toString();
        kr.timestamp = timing.clock.getAsLong();
        // The bot's own new key signs its registration. The BotSpawned that follows is signed by
        // the host as authority.
        String refused = server.appendSignedEvent(kr, keys.sign(EventCanonical.canonicalPayload(kr)));
        if (refused != null) {
            Files.deleteIfExists(keyFile(id));      // the market never registered this key
            return "could not spawn a " + type + ": " + refused;
        }
        Event.BotSpawned bs = new Event.BotSpawned();
        bs.userId = id;
        bs.botType = type;
        bs.algorithmVersion = version;
        // Only producers at version 2 or later get a product item. Otherwise it stays null and the
        // reply leaves it out.
        if (BotRules.PRODUCER.equals(type) && version >= 2)
            bs.productItem = product != null ? product : leastProduced(state);
        refused = appendAsAuthority(bs, timing.clock.getAsLong());
        // The key file stays here, since its KeyRegistered event has already been appended.
        if (refused != null) return "could not spawn a " + type + ": " + refused;

        // Saved before the bot is scheduled, so a restart finds its scheduler.
        modes.put(id.toString(), mode.word());
        saveModes();
        Running r = new Running(id, type, keys, brain, mode);
        running.put(id, r);
        schedule(r);
        return "spawned " + state.botName(id) + " (" + shortId(id) + ")"
                + (bs.productItem != null ? " making " + shortItem(bs.productItem) : "")
                + " on the " + mode.word() + " scheduler";
    }

    /** Notes that a bot must not act. Queues the event; {@code reply} hears how it went. */
    public void pause(UUID id, Consumer<String> reply) {
        authorityCommand(id, new Event.BotPaused(), reply, () -> {
            Running r = running.get(id);
            if (r != null) unschedule(r);
            return "paused " + server.state().botName(id) + " — its orders are off the book";
        });
    }

    /** Notes that a bot may act again. */
    public void resume(UUID id, Consumer<String> reply) {
        authorityCommand(id, new Event.BotResumed(), reply, () -> {
            Running r = running.get(id);
            if (r == null) return "resumed " + server.state().botName(id)
                    + " in the market, but this server cannot run it (see the start-up message)";
            schedule(r);
            return "resumed " + server.state().botName(id);
        });
    }

    private void authorityCommand(UUID id, Event e, Consumer<String> reply,
                                  Supplier<String> after) {
        e.userId = id;
        boolean accepted = server.enqueueHostWork(() -> {
            String why = appendAsAuthority(e, timing.clock.getAsLong());
            reply.accept(why == null ? after.get() : server.state().botName(id) + ": " + why);
        });
        if (!accepted) reply.accept("the server is too busy right now, try again");
    }

    /** One line per bot, read under the market's read lock. */
    public List<String> describe() {
        MarketState state = server.state();
        List<String> out = new ArrayList<>();
        Lock read = state.readLock();
        read.lock();
        try {
            List<Map.Entry<UUID, MarketState.BotRecord>> bots = new ArrayList<>(state.bots().entrySet());
            // Sorted by type, then number, so listings keep a stable order.
            bots.sort(Comparator.comparing((Map.Entry<UUID, MarketState.BotRecord> e) -> e.getValue().type)
                    .thenComparingInt(e -> e.getValue().number));
            for (Map.Entry<UUID, MarketState.BotRecord> e : bots) {
                UUID id = e.getKey();
                MarketState.BotRecord rec = e.getValue();
                Running r = running.get(id);
                // Paused takes precedence over not running here.
                String status = rec.paused() ? "paused"
                        : r == null ? "not running here" : "running (" + r.mode.word() + ")";
                StringBuilder held = new StringBuilder();
                for (String item : BotRules.ITEMS) {
                    long n = state.itemBalances().getBalance(id, item) + state.restingVolume(id, item, false);
                    held.append(' ').append(item.substring(item.indexOf(':') + 1)).append('=').append(n);
                }
                String name = state.botName(id) + (rec.product != null
                        ? " (" + shortItem(rec.product) + ")" : "");
                out.add(String.format(Locale.ROOT, "%-28s %s  %-22s %d credits, %d orders,%s",
                        name, shortId(id), status,
                        state.wallets().getBalance(id), state.restingOrdersOf(id).size(), held));
            }
        } finally { read.unlock(); }
        return out;
    }

    /**
     * The bot a word names: its full UUID, a unique prefix of it (at least four characters), its
     * {@code producer#2}-style number, or its generated name. An ambiguous prefix returns null.
     */
    public UUID resolve(String typed) {
        MarketState state = server.state();
        // Case and spaces are ignored when matching.
        String want = typed.toLowerCase(Locale.ROOT).replace(" ", "");
        UUID found = null;
        for (Map.Entry<UUID, MarketState.BotRecord> e : state.bots().entrySet()) {
            UUID id = e.getKey();
            String name = state.botName(id).toLowerCase(Locale.ROOT).replace(" ", "");
            String shortName = e.getValue().type + "#" + e.getValue().number;
            // An exact name, short name or full UUID returns at once.
            if (want.equals(name) || want.equals(shortName) || id.toString().equals(want)) return id;
            // A prefix needs at least four characters. A second prefix match makes the word
            // ambiguous.
            if (want.length() >= 4 && id.toString().startsWith(want))
                if (found != null) return null; else found = id;
        }
        return found;
    }

    private Path keyFile(UUID id) {
        return dir.resolve(id + ".key");
    }

    private static String shortItem(String itemId) {
        return itemId.substring(itemId.indexOf(':') + 1);
    }

    private static String shortId(UUID id) {
        return id.toString().substring(0, 8);
    }

    private void loadModes() {
        if (!Files.exists(registryFile)) return;
        try {
            Map<String, String> saved = gson.fromJson(
                    new String(Files.readAllBytes(registryFile), StandardCharsets.UTF_8),
                    new TypeToken<Map<String, String>>() { }.getType());
            // A file that parses to null, such as an empty one, adds nothing.
            if (saved != null) modes.putAll(saved);
        } catch (Exception e) {
            // Losing this loses scheduler preferences, not anyone's property.
            System.err.println("[bots] could not read " + registryFile.getFileName()
                    + ", every bot will run on the tick scheduler: " + e.getMessage());
        }
    }

    private void saveModes() throws IOException {
        Path tmp = registryFile.resolveSibling(registryFile.getFileName() + ".tmp");
        // TreeMap writes the keys in sorted order. The temp file and atomic move leave bots.json
        // holding either the old content or the new, never a half-written file.
        Files.write(tmp, gson.toJson(new TreeMap<>(modes)).getBytes(StandardCharsets.UTF_8));
        Files.move(tmp, registryFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** A token bucket: capacity actions, one back per refill interval. */
    static final class Budget {
        private final int capacity;
        private final long refillMs;
        private long tokens;
        private long refilledAt;

        Budget(int capacity, long refillMs, long now) {
            this.capacity = capacity;
            this.refillMs = refillMs;
            this.tokens = capacity;
            this.refilledAt = now;
        }

        /** Takes up to {@code wanted} tokens and returns how many it got. */
        synchronized int take(int wanted, long now) {
            // Only whole intervals are refilled, and refilledAt moves by exactly those, so part of
            // an interval carries over. With 15,000 ms intervals and 40,000 ms elapsed, 2 tokens
            // come back and 10,000 ms count toward the next one. A clock that steps back gives
            // nothing.
            if (now > refilledAt) {
                long gained = (now - refilledAt) / refillMs;
                if (gained > 0) {
                    tokens = Math.min(capacity, tokens + gained);
                    refilledAt += gained * refillMs;
                }
                // A full bucket restarts its interval now, so time spent full is never saved up as
                // extra tokens.
                if (tokens == capacity) refilledAt = now;
            }
            // The cast cannot overflow, because n is at most wanted.
            int n = (int) Math.min(wanted, tokens);
            tokens -= n;
            return n;
        }
    }
}
