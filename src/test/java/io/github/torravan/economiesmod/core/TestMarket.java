/*
 * Gives core tests a market fed the way the server feeds one. Each event is stamped with the test
 * clock now and checked by MarketState. Only an accepted event is given the next seq, logged and
 * applied. The constructor opens the market with a MarketCreated event at seq 1, so every later
 * event lands at seq 2 or above. Static builders fill in each event type for submit or ok to send.
 */
package io.github.torravan.economiesmod.core;

import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/** A market built the way the server builds one: each event checked, then applied at the next seq. */
final class TestMarket {
    final MarketState state = new MarketState();
    final List<SequencedEvent> log = new ArrayList<>();
    /**
     * The test clock in milliseconds; tests advance it directly to put time between events.
     */
    long now = 1_000_000L;
    AppliedEvent last;

    TestMarket(String gameVersion) {
        Event.MarketCreated m = new Event.MarketCreated();
        m.marketId = UUID.randomUUID();
        m.authorityKey = "authority";
        m.botsEnabled = true;
        m.listingFee = 1;
        m.taxBps = 200;
        m.gameVersion = GameVersions.toWire(gameVersion);
        ok(m);
    }

    /** Null when the event was applied, else the state's refusal. */
    String submit(Event e) {
        e.timestamp = now;
        String why = state.check(e);
        if (why == null) {
            SequencedEvent se = new SequencedEvent();
            // Seq follows the log size, so a refused event neither enters the log nor uses up a
            // seq. For example, MarketCreated gets 1, the first player's key 2 and their stipend
            // 3.
            se.seq = log.size() + 1;
            se.eventType = EventCanonical.typeOf(e);
            se.event = e;
            log.add(se);
            last = state.apply(se, true);
        }
        return why;
    }

    void ok(Event e) { assertNull(submit(e)); }

    /** The seq the last applied event was logged at: a player's order id. */
    long lastSeq() { return last.event.seq; }

    /** A registered player who has claimed one stipend. */
    UUID player() {
        UUID u = register();
        ok(as(u, new Event.StipendClaimed()));
        return u;
    }

    UUID register() {
        UUID u = UUID.randomUUID();
        Event.KeyRegistered k = as(u, new Event.KeyRegistered());
        // Events here carry no signature, so a placeholder string is enough for the state to
        // accept the registration.
        k.publicKey = "key of " + u;
        ok(k);
        return u;
    }

    UUID bot(String type, int version, String product) {
        UUID u = register();
        ok(spawn(u, type, version, product));
        return u;
    }

    static Event.BotSpawned spawn(UUID u, String type, int version, String product) {
        Event.BotSpawned s = as(u, new Event.BotSpawned());
        s.botType = type;
        s.algorithmVersion = version;
        s.productItem = product;
        return s;
    }

    /**
     * Sets the sender and returns the same object with its own type, so a builder can go on to set
     * that type's fields.
     */
    static <E extends Event> E as(UUID user, E e) {
        e.userId = user;
        return e;
    }

    static Event.ItemsCaptured capture(UUID u, String item, long amount) {
        Event.ItemsCaptured c = as(u, new Event.ItemsCaptured());
        c.itemId = item;
        c.amount = amount;
        return c;
    }

    static Event.PlaceOrder order(UUID u, String item, boolean isBid, long price, long amount) {
        Event.PlaceOrder p = as(u, new Event.PlaceOrder());
        p.itemId = item;
        p.isBid = isBid;
        p.price = price;
        p.amount = amount;
        return p;
    }

    static Event.CancelOrder cancel(UUID u, long orderId) {
        Event.CancelOrder c = as(u, new Event.CancelOrder());
        c.orderId = orderId;
        return c;
    }

    static Event.BotActions batch(UUID bot, Event.BotAction... actions) {
        Event.BotActions b = as(bot, new Event.BotActions());
        // Copied into an ArrayList because Arrays.asList is fixed-size, so the batch's list can
        // still grow.
        b.actions = new ArrayList<>(Arrays.asList(actions));
        return b;
    }
}
