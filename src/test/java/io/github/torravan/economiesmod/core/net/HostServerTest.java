/*
 * Tests HostServer together with its console and bot runner. The tests cover console replies,
 * spawning, listing, pausing and resuming bots, the v1 bot algorithm, replaying the log after a
 * restart, refusing a tampered log, and the key rules for the authority's events. Console commands
 * go through BotConsole.handle, whose replies land in one shared queue that next reads with a
 * timeout. Bots run on a fast Timing whose clock can be pushed ahead through clockAhead. State the
 * bot threads keep changing is read under the state's read lock.
 */
package io.github.torravan.economiesmod.core.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.torravan.economiesmod.core.BotRules;
import io.github.torravan.economiesmod.core.Event;
import io.github.torravan.economiesmod.core.EventCanonical;
import io.github.torravan.economiesmod.core.MarketStats;
import io.github.torravan.economiesmod.core.MarketState;
import io.github.torravan.economiesmod.core.Order;
import io.github.torravan.economiesmod.core.PlayerKeys;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HostServerTest {
    @TempDir
    Path dir;
    HostServer server;
    /**
     * Every console reply from say lands here. When a command answers with several lines, next
     * picks up the later ones.
     */
    final BlockingQueue<String> replies = new LinkedBlockingQueue<>();
    /**
     * Milliseconds added to the bots' clock, so a test can jump past intervals without waiting.
     */
    final AtomicLong clockAhead = new AtomicLong();

    /** A server in a folder of its own, listening on any free port. */
    static HostServer open(Path dir, boolean bots) throws Exception {
        // Port 0 lets the system pick a free port. An existing file is left alone, so a reopened
        // server keeps what it wrote there, such as bans.
        if (!Files.exists(dir.resolve("server.properties"))) Files.writeString(dir.resolve("server.properties"), "port=0\n");
        return new HostServer(dir, bots);
    }

    static String next(BlockingQueue<String> replies) throws InterruptedException {
        // Waits up to 10 seconds, then fails the test instead of hanging on a command that never
        // answers.
        String reply = replies.poll(10, TimeUnit.SECONDS);
        assertNotNull(reply, "no answer");
        return reply;
    }

    String say(String line) throws InterruptedException {
        BotConsole.handle(server, line, replies::add);
        return next(replies);
    }

    void startBots(Path folder) {
        // Short ticks and intervals, so the bots act within the time await allows.
        BotRunner.Timing fast = new BotRunner.Timing();
        fast.tickMs = 5;
        fast.producerEvery = 3;
        fast.makerEvery = 3;
        fast.productionEvery = 10;
        fast.budgetRefillMs = 1;
        fast.clock = () -> System.currentTimeMillis() + clockAhead.get();
        server.startBots(new BotRunner(server, folder, fast));
    }

    <T> T read(Supplier<T> reading) {
        // Bot threads change the state while the tests run, so readings made through this method
        // hold the read lock.
        Lock lock = server.state().readLock();
        lock.lock();
        try {
            return reading.get();
        } finally { lock.unlock(); }
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms for up to 1000 tries, about 10 seconds. The check after the loop lets
        // a success that arrives on the last try still pass.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) Thread.sleep(10);
        assertTrue(done.getAsBoolean(), "not in time");
    }

    /** Waits until the host thread has done everything queued before. */
    void drain() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        assertTrue(server.enqueueHostWork(done::countDown));
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    @Test
    void theConsoleAnswersHelpUnknownCommandsAndMissingArguments() throws Exception {
        server = open(dir, false);
        assertTrue(say("help").startsWith("server commands:"));
        assertEquals("unknown command 'sell' \u2014 try: help", say("sell"));
        assertEquals("whose? ban <player> [reason]", say("ban"));
        assertTrue(say("cancel-orders nobody").startsWith("no single player matches 'nobody'"));
        assertTrue(say("bot list").startsWith("this market has no bots"));
    }

    @Test
    void botCommandsSpawnListPauseAndResumeAndTheBotsTradeAndProduce() throws Exception {
        server = open(dir, true);
        startBots(dir.resolve("bots"));
        assertEquals("which type? bot spawn <producer|maker> [count] [tick|threads]", say("bot spawn"));
        // Two producers get different products, oak_log then cobblestone. Each reply names the bot
        // with an 8-character id.
        assertTrue(say("bot spawn producer 2").matches("spawned Producer 1 \\(\\w{8}\\) making oak_log on the tick scheduler"));
        assertTrue(next(replies).matches("spawned Producer 2 \\(\\w{8}\\) making cobblestone on the tick scheduler"));
        assertTrue(say("bot spawn maker threads").matches("spawned Maker 1 \\(\\w{8}\\) on the threads scheduler"));
        String list = say("bot list");
        assertTrue(list.contains("Producer 1 (oak_log)") && list.contains("running (threads)"), list);

        MarketState state = server.state();
        UUID producer = server.botRunner().resolve("producer#1");
        // Waits until some trade has happened and the producer has an order resting.
        await(() -> read(() -> state.fillsEver() > 0 && !state.restingOrdersOf(producer).isEmpty()));
        assertEquals("paused Producer 1 \u2014 its orders are off the book", say("bot pause producer#1"));
        // Pausing takes the producer's orders off the book as well as marking it paused.
        assertTrue(read(() -> state.bot(producer).paused() && state.restingOrdersOf(producer).isEmpty()));
        assertEquals("which bot? bot resume <id or name like producer#2>", say("bot resume"));
        assertEquals("resumed Producer 1", say("bot resume producer#1"));
        assertTrue(say("stats").contains("people 0, bots 3"));

        // A producer that sold below its ceiling is topped up once a production interval has passed.
        clockAhead.set(BotRules.PRODUCTION_INTERVAL_MS * 2);
        await(() -> {
            try {
                return Files.readString(dir.resolve("market.log")).contains("\"eventType\":\"BotProduced\"");
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    void aV1BotActsThroughItsV1Brain() throws Exception {
        server = open(dir, true);
        startBots(dir.resolve("bots"));
        // Set before the spawn, so the new bot records algorithm version 1, as the next assertion
        // checks.
        server.botRunner().useSpawnVersion(1);
        assertTrue(say("bot spawn producer").startsWith("spawned Producer 1"));
        UUID bot = server.botRunner().resolve("producer#1");
        assertEquals(1, read(() -> server.state().bot(bot).algorithmVersion));
        // The v1 producer asks every basket item at its v1 base price: 8 for iron.
        await(() -> read(() -> {
            for (Order o : server.state().restingOrdersOf(bot))
                if (o.itemID().equals("minecraft:iron_ingot") && o.price() == 8) return true;
            return false;
        }));
    }

    @Test
    void aRestartReplaysTheSameMarketAndATamperedLogDoesNotStart() throws Exception {
        server = open(dir, true);
        startBots(dir.resolve("bots"));
        say("bot spawn producer");
        say("bot spawn maker");
        await(() -> read(() -> server.state().fillsEver() > 0));
        // Paused bots have every later batch refused, so the log cannot grow behind the snapshot.
        say("bot pause producer#1");
        say("bot pause maker#1");
        server.botRunner().stop();
        // With both bots paused and the runner stopped, the stats come from a log that no longer
        // changes.
        String stats = MarketStats.of(server.state()).describe(server::nameOf, 10, 10);

        // A second server on the same folder rebuilds its state from market.log, so its statistics
        // must match the first's exactly.
        server = open(dir, false);
        assertEquals(stats, MarketStats.of(server.state()).describe(server::nameOf, 10, 10));
        // A runner built on the same bots folder finds both bots again, listing Maker before
        // Producer.
        BotRunner again = new BotRunner(server, dir.resolve("bots"));
        server.startBots(again);
        List<String> bots = again.describe();
        assertEquals(2, bots.size());
        assertTrue(bots.get(0).contains("Maker 1") && bots.get(1).contains("Producer 1 (oak_log)"), bots.toString());
        again.stop();

        List<String> lines = Files.readAllLines(dir.resolve("market.log"));
        // Index 2 is the third line of the log, the producer's BotSpawned at seq 3, as the error
        // message shows. Changing its botType must make opening fail.
        lines.set(2, lines.get(2).replace("\"botType\":\"producer\"", "\"botType\":\"maker\""));
        Files.write(dir.resolve("market.log"), lines);
        IOException refused = assertThrows(IOException.class, () -> open(dir, false));
        assertTrue(refused.getMessage().contains("seq 3"), refused.getMessage());
    }

    @Test
    void theAuthoritysEventsNeedTheAuthoritysKeyAndThisMarket() throws Exception {
        server = open(dir, true);
        PlayerKeys botKeys = PlayerKeys.generate(PlayerKeys.Algorithm.ED25519);
        Event.KeyRegistered key = new Event.KeyRegistered();
        key.userId = UUID.randomUUID();
        key.marketId = server.state().marketId();
        key.publicKey = botKeys.publicKeyString();
        // The key registration carries this market's id and is signed by the new key itself, and
        // it is accepted.
        assertNull(server.appendSignedEvent(key, botKeys.sign(EventCanonical.canonicalPayload(key))));

        Event.BotSpawned spawn = new Event.BotSpawned();
        spawn.userId = key.userId;
        spawn.marketId = server.state().marketId();
        spawn.botType = BotRules.MARKET_MAKER;
        spawn.algorithmVersion = 2;
        String payload = EventCanonical.canonicalPayload(spawn);
        // A BotSpawned signed by the bot's own key is refused; it needs the host's key.
        assertEquals("the signature does not verify", server.appendSignedEvent(spawn, botKeys.sign(payload)));
        spawn.marketId = UUID.randomUUID();
        assertEquals("this event is for another market",
                server.appendSignedEvent(spawn, server.hostKeys().sign(EventCanonical.canonicalPayload(spawn))));
        spawn.marketId = server.state().marketId();
        // payload was made before the market id was changed, and the id is now restored, so the
        // host's signature over it matches the event again.
        assertNull(server.appendSignedEvent(spawn, server.hostKeys().sign(payload)));
        assertTrue(server.state().isBot(key.userId));
    }
}
