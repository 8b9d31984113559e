/*
 * Runs a real HostServer on a loopback port and drives it through TestPlayer connections. The
 * tests check what a hello returns, which submitted events are refused and why, and how the
 * console commands cancel-orders and ban find a player by the name given at hello. Each test opens
 * the server in its own temporary folder, so seqs start again at 1 with the MarketCreated event.
 */
package io.github.torravan.economiesmod.core.net;

import static io.github.torravan.economiesmod.core.net.HostServerTest.next;
import static io.github.torravan.economiesmod.core.net.HostServerTest.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.torravan.economiesmod.core.Event;
import io.github.torravan.economiesmod.core.EventCanonical;
import io.github.torravan.economiesmod.core.SequencedEvent;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConnectionTest {
    static final String LOG = "minecraft:oak_log";

    @TempDir
    Path dir;

    @Test
    void aPlayersOrderShowsInTheLinesOfTheNextHello() throws Exception {
        HostServer server = open(dir, false);
        try (TestPlayer alice = new TestPlayer(server.listen(), UUID.randomUUID())) {
            // With after 0 the whole log comes back, and at this point that is only the market's
            // creation.
            assertEquals(1, LineCodec.unpack(alice.hello("alice", 0).get("lines").getAsString()).size());
            assertNull(alice.register());
            assertNull(alice.send(new Event.StipendClaimed()));
            assertNull(alice.send(TestPlayer.bid(LOG, 3, 5)));

            // After 2 skips seqs 1 and 2, which leaves the stipend at 3 and the bid at 4.
            List<String> lines = LineCodec.unpack(alice.hello("alice", 2).get("lines").getAsString());
            assertEquals(2, lines.size());
            SequencedEvent order = EventCanonical.fromLine(lines.get(1));
            assertEquals(4, order.seq);
            assertInstanceOf(Event.PlaceOrder.class, order.event);
            // The resting order's id is the seq of the PlaceOrder that made it.
            assertEquals(4, server.state().restingOrdersOf(alice.id).get(0).orderId());
            // The 1 is the listing fee and the 15 is price 3 times amount 5 for the bid. Both come
            // out of the 100 the stipend gave.
            assertEquals(100 - 1 - 15, server.state().wallets().getBalance(alice.id));
        }
    }

    @Test
    void eventsBeforeHelloForSomeoneElseOrBadlySignedAreRefused() throws Exception {
        HostServer server = open(dir, false);
        int port = server.listen();
        try (TestPlayer alice = new TestPlayer(port, UUID.randomUUID());
             TestPlayer bob = new TestPlayer(port, UUID.randomUUID())) {
            assertEquals("say hello first", alice.register());
            alice.hello("alice", 0);
            bob.hello("bob", 0);
            assertNull(alice.register());
            assertNull(bob.register());
            Event.StipendClaimed forBob = new Event.StipendClaimed();
            forBob.userId = bob.id;
            // Even with a valid signature from Bob's own key, Alice's connection may not send an
            // event whose userId is Bob's.
            assertEquals("you can only send events of your own", alice.send(forBob, bob.keys));
            // Here the userId is Alice's, but the signature was made with Bob's key.
            assertEquals("the signature does not verify", alice.send(new Event.StipendClaimed(), bob.keys));
            // Neither stipend was applied, so Alice's balance is still 0.
            assertEquals(0, server.state().wallets().getBalance(alice.id));
        }
    }

    @Test
    void cancelOrdersAndBanFindAPlayerByTheNameTheyConnectedWith() throws Exception {
        HostServer server = open(dir, false);
        int port = server.listen();
        BlockingQueue<String> replies = new LinkedBlockingQueue<>();
        try (TestPlayer alice = new TestPlayer(port, UUID.randomUUID());
             TestPlayer bob = new TestPlayer(port, UUID.randomUUID())) {
            alice.hello("Alice", 0);
            alice.register();
            alice.send(new Event.StipendClaimed());
            alice.send(TestPlayer.bid(LOG, 3, 5));

            // The lowercase name still finds Alice, who said hello as "Alice".
            BotConsole.handle(server, "cancel-orders alice", replies::add);
            assertEquals("took 1 order of Alice off the book", next(replies));
            // The cancel gave back the 15 held for the bid; only the listing fee of 1 is gone.
            assertEquals(99, server.state().wallets().getBalance(alice.id));

            // Bob connecting under the same name makes the lookup ambiguous, so the same command
            // now matches nobody.
            bob.hello("alice", 0);
            bob.register();
            BotConsole.handle(server, "cancel-orders alice", replies::add);
            assertTrue(next(replies).startsWith("no single player matches 'alice'"));

            alice.send(TestPlayer.bid(LOG, 3, 5));
            // The first six characters of Alice's UUID are enough to find her.
            BotConsole.handle(server, "ban " + alice.id.toString().substring(0, 6) + " spamming", replies::add);
            assertEquals("banned Alice (spamming)", next(replies));
            assertEquals("took 1 order of Alice off the book", next(replies));
            assertTrue(alice.closedByServer());
            // The ban is written into server.properties, and a new connection with the same id is
            // refused at hello.
            assertTrue(Files.readString(dir.resolve("server.properties")).contains(alice.id.toString()));
            try (TestPlayer again = new TestPlayer(port, alice.id)) {
                assertTrue(again.hello("Alice", 0).has("refused"));
            }
        }
    }
}
