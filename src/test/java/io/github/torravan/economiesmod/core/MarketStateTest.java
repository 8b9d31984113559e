/*
 * Runs MarketState through TestMarket: each test builds a fresh market, submits events as players
 * and bots, then reads balances, orders, trades, positions and counters back. m.ok expects
 * acceptance, while a non-null result from m.submit is a refusal, so both paths are pinned. A null
 * version gives a legacy market; m.now moves the clock. The asserted balances imply 100 starting
 * credits and a listing fee of 1 per player order.
 */
package io.github.torravan.economiesmod.core;

import static io.github.torravan.economiesmod.core.TestMarket.as;
import static io.github.torravan.economiesmod.core.TestMarket.batch;
import static io.github.torravan.economiesmod.core.TestMarket.cancel;
import static io.github.torravan.economiesmod.core.TestMarket.capture;
import static io.github.torravan.economiesmod.core.TestMarket.order;
import static io.github.torravan.economiesmod.core.TestMarket.spawn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MarketStateTest {
    static final String LOG = "minecraft:oak_log";
    static final String COAL = "minecraft:coal";

    @Test
    void aBidMeetsAsksAtTheirPricesOldestFirstAndGetsBackWhatItDidNotSpend() {
        TestMarket m = new TestMarket(null);
        UUID a = m.player(), b = m.player(), c = m.player(), buyer = m.player();
        for (UUID u : new UUID[] {a, b, c}) m.ok(capture(u, LOG, 5));
        m.ok(order(a, LOG, false, 5, 5));
        m.ok(order(b, LOG, false, 5, 5));
        long bAsk = m.lastSeq();
        m.ok(order(c, LOG, false, 4, 5));

        m.ok(order(buyer, LOG, true, 6, 12));

        List<Fill> fills = m.last.result.fills;
        // Asks are taken cheapest first, so c at 4 fills before a and b at 5, and of those two a's
        // older ask comes first.
        assertEquals(List.of(c, a, b), List.of(fills.get(0).sellerId(), fills.get(1).sellerId(), fills.get(2).sellerId()));
        assertEquals(List.of(5L, 5L, 2L), List.of(fills.get(0).quantity(), fills.get(1).quantity(), fills.get(2).quantity()));
        assertEquals(List.of(4L, 5L, 5L), List.of(m.state.trades().recentFor(LOG).get(0).price,
                m.state.trades().recentFor(LOG).get(1).price, m.state.trades().lastPrice(LOG)));
        // 12 reserved at 6 plus the fee; 20 + 25 + 10 spent, the rest back.
        assertEquals(100 - 1 - 55, m.state.wallets().getBalance(buyer));
        assertEquals(12, m.state.itemBalances().getBalance(buyer, LOG));
        assertEquals(0, m.state.restingVolume(buyer, LOG, true));
        // The partly filled ask keeps 3 of its 5 and its order id, the seq of the event that
        // placed it.
        assertEquals(3, m.state.restingOrdersOf(b).get(0).volume());
        assertEquals(bAsk, m.state.restingOrdersOf(b).get(0).orderId());
        assertEquals(3, m.state.fillsEver());
    }

    @Test
    void theSellerPaysTheTaxTheListerTheFeeAndEveryCreditIsAccountedFor() {
        TestMarket m = new TestMarket(null);
        UUID seller = m.player(), buyer = m.player();
        m.bot(BotRules.MARKET_MAKER, 2, null);
        m.ok(capture(seller, LOG, 10));
        m.ok(order(seller, LOG, false, 5, 10));
        m.ok(order(buyer, LOG, true, 5, 10));

        // The seller pays 1 to list, receives 50 and pays 1 of tax; burned counts both listing
        // fees plus that tax.
        assertEquals(100 - 1 + 50 - 1, m.state.wallets().getBalance(seller));
        assertEquals(100 - 1 - 50, m.state.wallets().getBalance(buyer));
        assertEquals(3, m.state.creditsBurned());
        assertEquals(49, m.state.realizedPnl(seller));
        assertArrayEquals(new long[] {10, 50}, m.state.positionsOf(buyer).get(LOG));

        // Selling part of a position realizes the proceeds less that share of its cost.
        m.ok(order(buyer, LOG, false, 6, 4));
        m.ok(order(seller, LOG, true, 6, 4));
        // A position reads as quantity and total cost: selling 4 of 10 units costing 50 takes 20
        // of cost against 24 received, leaving 6 costing 30.
        assertEquals(24 - 20, m.state.realizedPnl(buyer));
        assertArrayEquals(new long[] {6, 30}, m.state.positionsOf(buyer).get(LOG));

        MarketStats stats = MarketStats.of(m.state);
        assertEquals(2 * MarketState.STIPEND + BotRules.startingCredits(BotRules.MARKET_MAKER, 2), stats.issued());
        // Burned goes from 3 to 5 by the two new listing fees alone, so the sale for 24 added no
        // tax.
        assertEquals(5, stats.burned);
        assertEquals(2, stats.players);
    }

    @Test
    void aUsersBidMeetingTheirOwnAskIsAFill() {
        TestMarket m = new TestMarket(null);
        UUID u = m.player();
        m.ok(capture(u, LOG, 10));
        m.ok(order(u, LOG, false, 5, 10));
        m.ok(order(u, LOG, true, 5, 10));
        // A bid meeting the same player's ask still fills, and their logs end where they started.
        assertEquals(1, m.last.result.fills.size());
        assertEquals(10, m.state.itemBalances().getBalance(u, LOG));
        assertEquals(-1, m.state.realizedPnl(u));
    }

    @Test
    void cancellingAndPausingGiveReservesBack() {
        TestMarket m = new TestMarket(null);
        UUID u = m.player(), other = m.player();
        m.ok(order(u, LOG, true, 10, 5));
        long bid = m.lastSeq();
        // A bid of 5 at 10 holds back 50 plus the fee of 1; cancelling returns the 50, not the
        // fee.
        assertEquals(49, m.state.wallets().getBalance(u));
        // Only the owner may cancel, and a cancelled order cannot be cancelled again.
        assertNotNull(m.submit(cancel(other, bid)));
        m.ok(cancel(u, bid));
        assertEquals(99, m.state.wallets().getBalance(u));
        assertNotNull(m.submit(cancel(u, bid)));

        m.ok(capture(u, LOG, 5));
        m.ok(order(u, LOG, false, 3, 5));
        // An ask holds back its items instead of credits, so all 5 logs leave the balance until it
        // is cancelled.
        assertEquals(0, m.state.itemBalances().getBalance(u, LOG));
        m.ok(cancel(u, m.lastSeq()));
        assertEquals(5, m.state.itemBalances().getBalance(u, LOG));

        UUID maker = m.bot(BotRules.MARKET_MAKER, 2, null);
        m.ok(batch(maker, Event.BotAction.place(LOG, true, 3, 10), Event.BotAction.place(COAL, false, 20, 8)));
        // A batch placement charges no listing fee: the 1500 drops by exactly the 3 * 10 the bid
        // holds back.
        assertEquals(1500 - 30, m.state.wallets().getBalance(maker));
        m.ok(as(maker, new Event.BotPaused()));
        // Pausing takes every resting order of the bot off and returns credits and the 8 coal
        // alike; a second pause is refused.
        assertEquals(1500, m.state.wallets().getBalance(maker));
        assertEquals(32, m.state.itemBalances().getBalance(maker, COAL));
        assertTrue(m.state.restingOrdersOf(maker).isEmpty());
        assertNotNull(m.submit(as(maker, new Event.BotPaused())));
        m.ok(as(maker, new Event.BotResumed()));
        assertTrue(m.state.activeItems().isEmpty());
    }

    @Test
    void batchesComeOnlyFromRunningBotsWithinTheLimitAndSkipWhatCannotBeDone() {
        TestMarket m = new TestMarket(null);
        UUID player = m.player();
        UUID maker = m.bot(BotRules.MARKET_MAKER, 2, null);
        // Refused: a batch from a player, one past the action limit, an empty one, and a plain
        // order from a bot.
        assertNotNull(m.submit(batch(player, Event.BotAction.consume(COAL, 1))));
        List<Event.BotAction> many = new ArrayList<>(Collections.nCopies(BotRules.MAX_ACTIONS_PER_BATCH + 1,
                Event.BotAction.consume(COAL, 1)));
        Event.BotActions tooMany = batch(maker);
        tooMany.actions = many;
        assertNotNull(m.submit(tooMany));
        assertNotNull(m.submit(batch(maker)));
        assertNotNull(m.submit(order(maker, COAL, false, 20, 1)));

        m.ok(batch(maker,
                Event.BotAction.place(LOG, false, 12, 40),
                Event.BotAction.consume(COAL, 2),
                Event.BotAction.cancel(LOG, true, 999),
                Event.BotAction.place(COAL, false, 20, 8)));
        // The ask for 40 logs is skipped, leaving the 32 held, as is the cancel of an unknown
        // order; the consume and coal ask go through, 32 - 2 - 8 = 22.
        assertEquals(32, m.state.itemBalances().getBalance(maker, LOG));
        assertEquals(22, m.state.itemBalances().getBalance(maker, COAL));
        Order placed = m.state.restingOrdersOf(maker).get(0);
        // The one resting order came from the fourth action, so its id pairs the batch's seq with
        // position 3.
        assertEquals(BotRules.batchOrderId(m.lastSeq(), 3), placed.orderId());
        assertEquals(1500, m.state.wallets().getBalance(maker));

        m.ok(as(maker, new Event.BotPaused()));
        // A paused bot can no longer send batches.
        assertNotNull(m.submit(batch(maker, Event.BotAction.consume(COAL, 1))));
    }

    @Test
    void theStipendIsPaidOnceADay() {
        TestMarket m = new TestMarket(null);
        UUID u = m.player();
        // A claim right after registering is refused; one a day later adds 100 to the starting
        // 100.
        assertNotNull(m.submit(as(u, new Event.StipendClaimed())));
        m.now += MarketView.DAY_MS;
        m.ok(as(u, new Event.StipendClaimed()));
        assertEquals(200, m.state.wallets().getBalance(u));
        assertEquals(1, m.state.stipendClaimants());
        UUID stranger = UUID.randomUUID();
        // A user who never registered cannot claim.
        assertNotNull(m.submit(as(stranger, new Event.StipendClaimed())));
    }

    @Test
    void capturesMustExistAtTheMarketsVersionAndAreStoredCanonical() {
        TestMarket legacy = new TestMarket(null);
        UUID u = legacy.player();
        // A legacy market refuses an item first found in 1.17, and a capture of zero is refused.
        assertNotNull(legacy.submit(capture(u, "minecraft:amethyst_shard", 1)));
        assertNotNull(legacy.submit(capture(u, LOG, 0)));

        TestMarket m = new TestMarket("1.17");
        UUID p = m.player();
        m.ok(capture(p, "minecraft:amethyst_shard", 1));
        m.ok(capture(p, "minecraft:dirt_path", 3));
        // The capture of dirt_path is stored and read under grass_path; bots cannot capture at
        // all.
        assertEquals(3, m.state.itemBalances().getBalance(p, "minecraft:grass_path"));
        UUID maker = m.bot(BotRules.MARKET_MAKER, 2, null);
        assertNotNull(m.submit(capture(maker, LOG, 1)));
    }

    @Test
    void botsAreSpawnedNumberedAndProducedByTheRules() {
        TestMarket m = new TestMarket(null);
        UUID first = m.bot(BotRules.PRODUCER, 2, LOG);
        m.now += 5000;
        UUID second = m.bot(BotRules.PRODUCER, 2, COAL);
        // Bots of a type are numbered in spawn order, and a producer starts with its type's
        // credits and 256 of its item.
        assertEquals("Producer 2", m.state.botName(second));
        assertEquals(BotRules.startingCredits(BotRules.PRODUCER, 2), m.state.wallets().getBalance(second));
        assertEquals(256, m.state.itemBalances().getBalance(second, COAL));
        assertEquals(m.now, m.state.bot(second).lastProducedAt(LOG));

        // Refused: dirt as a producer's item, an unknown type, a version past the latest, an id
        // already a bot, and makers beyond the per-type cap.
        assertNotNull(m.submit(spawn(m.register(), BotRules.PRODUCER, 2, "minecraft:dirt")));
        assertNotNull(m.submit(spawn(m.register(), "miner", 2, null)));
        assertNotNull(m.submit(spawn(m.register(), BotRules.PRODUCER, BotRules.LATEST_VERSION + 1, null)));
        assertNotNull(m.submit(spawn(first, BotRules.MARKET_MAKER, 2, null)));
        for (int i = 0; i < BotRules.MAX_PER_TYPE; i++) m.bot(BotRules.MARKET_MAKER, 2, null);
        assertNotNull(m.submit(spawn(m.register(), BotRules.MARKET_MAKER, 2, null)));

        Event.BotProduced wrong = as(first, new Event.BotProduced());
        wrong.itemId = COAL;
        wrong.amount = 16;
        // A producer may only report its own item; 16 logs after m.now moves by 60_000 are
        // accepted and reset its production time.
        assertNotNull(m.submit(wrong));
        Event.BotProduced made = as(first, new Event.BotProduced());
        made.itemId = LOG;
        made.amount = 16;
        m.now += 60_000;
        m.ok(made);
        assertEquals(256 + 16, m.state.itemBalances().getBalance(first, LOG));
        assertEquals(m.now, m.state.bot(first).lastProducedAt(LOG));
    }
}
