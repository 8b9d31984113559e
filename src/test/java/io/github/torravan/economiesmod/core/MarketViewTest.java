/*
 * Builds one small oak-log market through TestMarket and checks that each MarketView reading
 * matches what the orders produced: the browse row, depth, quote, trades, orders, P&L and
 * leaderboard. Alice offers 4 at 5, 3 at 5 and 2 at 7. A minute later Bob's bid for 5 at 5 takes
 * all of the first ask and 1 of the second, and his bid for 2 at 3 rests. The same log is then
 * replayed into a fresh MarketState to check Bob's away summary.
 */
package io.github.torravan.economiesmod.core;

import static io.github.torravan.economiesmod.core.TestMarket.capture;
import static io.github.torravan.economiesmod.core.TestMarket.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class MarketViewTest {
    static final String LOG = "minecraft:oak_log";

    @Test
    void theScreenShowsWhatTheOrdersMade() {
        TestMarket m = new TestMarket(null);
        UUID alice = m.player(), bob = m.player();
        m.ok(capture(alice, LOG, 20));
        m.ok(order(alice, LOG, false, 5, 4));
        m.ok(order(alice, LOG, false, 5, 3));
        m.ok(order(alice, LOG, false, 7, 2));
        // The seq of Alice's last ask, so the away summary below counts only the two fills that
        // come after it.
        long before = m.lastSeq();
        m.now += 60_000;
        m.ok(order(bob, LOG, true, 5, 5));
        m.ok(order(bob, LOG, true, 3, 2));

        MarketView.ItemRow row = MarketView.browse(m.state, bob, null, m.now).get(0);
        // From Bob's side, the cheapest ask left is 5, the best bid is his own 3, and he holds the
        // 5 logs he bought.
        assertEquals(List.of(5L, 3L, 5L, 5L, 5L, 5L), List.of(row.buyNow, row.sellNow, row.last, row.marketPrice,
                row.recentVolume, row.youHold));
        assertEquals(1, row.yourOrders);

        MarketView.Depth depth = MarketView.depth(m.state, alice, LOG, 5);
        assertEquals(2, depth.asks.size());
        assertEquals(List.of(5L, 2L, 1L), List.of(depth.asks.get(0).price, depth.asks.get(0).volume,
                (long) depth.asks.get(0).orders));
        assertTrue(depth.asks.get(0).yours);
        assertFalse(depth.bids.get(0).yours);

        MarketView.Quote quote = MarketView.quote(m.state, bob, LOG, true, 7, 100);
        assertEquals(701, quote.creditsNeeded);
        // Bob buying 100 at 7 can fill only the 2 left at 5 and the 2 at 7 right now, which makes
        // 4.
        assertEquals(4, quote.fillsNow);
        assertFalse(quote.affordable);

        assertEquals(2, MarketView.yourTrades(m.state, bob, 10).size());
        assertEquals(2, MarketView.yourOrders(m.state, alice).size());
        // 25 is the 5 logs Alice sold at 5 each.
        assertEquals(25, MarketView.pnl(m.state, alice, m.now).realized);
        assertEquals(0, MarketView.pnl(m.state, bob, m.now).open);
        List<MarketView.Pnl> board = MarketView.leaderboard(m.state, m.now);
        assertEquals(1, board.size());
        assertEquals(alice, board.get(0).who);

        // Replayed as a client rebuilds the market, the fills after its last look make the away summary.
        MarketState rebuilt = new MarketState();
        AwaySummary away = new AwaySummary(bob, before);
        for (SequencedEvent se : m.log) away.accept(rebuilt.apply(se, false));
        assertEquals(2, away.fills());
        assertEquals(-25, away.net());
        assertEquals(5, away.totals().get(0).quantity());
        assertTrue(away.totals().get(0).bought);
    }
}
