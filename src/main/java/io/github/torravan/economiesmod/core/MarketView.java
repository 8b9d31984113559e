package io.github.torravan.economiesmod.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * What the market screen draws, computed once, where the rules live.
 *
 * Prices: a -1 is a dash, not a zero.
 */
public final class MarketView {
    private MarketView() {}

    /** Rendered dash for a price that does not exist. */
    public static final long NONE = -1L;

    /**
     * 86,400,000 ms.
     */
    static final long DAY_MS = 24L * 60L * 60L * 1000L;

    // ---------------- browse ----------------

    /** One row of the index. */
    public static final class ItemRow {
        public final String itemId;
        /** Lowest ask -- what {@code buy} costs now; -1 = not on offer. */
        public final long buyNow;
        /** Highest bid -- what {@code sell} gets now; -1 = nobody buying. */
        public final long sellNow;
        /** Last executed price; -1 = never traded. */
        public final long last;
        /** Average over the recent trades, weighted by size; -1 = no volume. */
        public final long marketPrice;
        /** Price change over the last day, percent; null = no earlier price to compare with. */
        public final Double dayChangePercent;
        /** Units traded across the retained tape. */
        public final long recentVolume;
        /** Units parked in the viewer's balance. */
        public final long youHold;
        /** The viewer's own resting orders on this item. */
        public final int yourOrders;

        ItemRow(String itemId, long buyNow, long sellNow, long last, long marketPrice,
                Double dayChangePercent, long recentVolume, long youHold, int yourOrders) {
            this.itemId = itemId; this.buyNow = buyNow; this.sellNow = sellNow; this.last = last;
            this.marketPrice = marketPrice;
            this.dayChangePercent = dayChangePercent; this.recentVolume = recentVolume;
            this.youHold = youHold; this.yourOrders = yourOrders;
        }
    }

    /**
     * The index: every item with a book, a trade, a balance held by the viewer, or passed
     * in {@code extra}, most liquid first. {@code extra} lets the caller pin additional ids.
     */
    public static List<ItemRow> browse(MarketState state, UUID me, Collection<String> extra, long now) {
        // A set, because the same id usually comes from several sources; the insertion order is
        // discarded by the sort below.
        Set<String> ids = new LinkedHashSet<>();
        ids.addAll(state.activeItems());
        ids.addAll(state.trades().tradedItems());
        if (me != null) {
            for (Map.Entry<String, Long> e : state.itemBalances().heldBy(me).entrySet()) {
                if (e.getValue() != null && e.getValue() > 0L) ids.add(e.getKey());
            }
        }
        if (extra != null) ids.addAll(extra);

        List<ItemRow> rows = new ArrayList<>();
        for (String id : ids) rows.add(row(state, me, id, now));
        // Highest recent volume first; equal volumes fall back to id order so the list is stable
        // between refreshes.
        rows.sort((a, b) -> {
            int byVolume = Long.compare(b.recentVolume, a.recentVolume);
            return byVolume != 0 ? byVolume : a.itemId.compareTo(b.itemId);
        });
        return rows;
    }

    /** One item's row. */
    public static ItemRow row(MarketState state, UUID me, String itemId, long now) {
        OrderBook book = state.peekBook(itemId);
        long buyNow = NONE;
        long sellNow = NONE;
        int mine = 0;
        if (book != null) {
            List<Order> asks = book.restingAsks();
            List<Order> bids = book.restingBids();
            // Resting lists are best first, so index 0 is the lowest ask or the highest bid.
            if (!asks.isEmpty()) buyNow = asks.get(0).price();
            if (!bids.isEmpty()) sellNow = bids.get(0).price();
            if (me != null) {
                for (Order o : asks) if (me.equals(o.userID())) mine++;
                for (Order o : bids) if (me.equals(o.userID())) mine++;
            }
        }
        List<Trade> trades = state.trades().recentFor(itemId);
        long volume = 0L;
        for (Trade t : trades) volume = saturatingAdd(volume, t.quantity);
        // The list is oldest first, so the last entry is the newest trade.
        long last = trades.isEmpty() ? NONE : trades.get(trades.size() - 1).price;
        long held = me == null ? 0L : state.itemBalances().getBalance(me, itemId);
        return new ItemRow(itemId, buyNow, sellNow, last, marketPrice(trades),
                dayChange(trades, now), volume, held, mine);
    }

    /**
     * What a unit is worth right now: the size-weighted average over the last
     * {@value #MARKET_PRICE_TRADES} trades.
     */
    public static final int MARKET_PRICE_TRADES = 20;

    static long marketPrice(List<Trade> oldestFirst) {
        if (oldestFirst.isEmpty()) return NONE;
        // Only the last MARKET_PRICE_TRADES trades count: with 35 trades, from = 15.
        int from = Math.max(0, oldestFirst.size() - MARKET_PRICE_TRADES);
        double value = 0.0, units = 0.0;
        for (int i = from; i < oldestFirst.size(); i++) {
            Trade t = oldestFirst.get(i);
            // Doubles avoid long overflow of price times quantity. Example: 10 at 5 and 30 at 9
            // give (50 + 270) / 40 = 8.
            value += (double) t.price * t.quantity;
            units += t.quantity;
        }
        // No units traded means no average, and no division by zero.
        if (units <= 0.0) return NONE;
        return Math.round(value / units);
    }

    /** An item's trades over the last day, or all retained ones if the day had none, with their range and volume. */
    public static final class Stats {
        public final List<Trade> trades;       // oldest first
        public final boolean lastDay;          // false = no trades in 24h, so everything we have
        public final long low;                 // -1 when there are no trades
        public final long high;
        public final long volume;
        public final long spread;              // ask - bid; -1 when either side is missing

        Stats(List<Trade> trades, boolean lastDay, long low, long high, long volume, long spread) {
            this.trades = trades; this.lastDay = lastDay;
            this.low = low; this.high = high; this.volume = volume; this.spread = spread;
        }
    }

    public static Stats stats(MarketState state, String itemId, long now) {
        List<Trade> all = state.trades().recentFor(itemId);
        List<Trade> day = new ArrayList<>();
        // Strictly newer than a day; a trade exactly DAY_MS old falls outside.
        for (Trade t : all) if (t.timestamp > now - DAY_MS) day.add(t);
        boolean lastDay = !day.isEmpty();
        List<Trade> use = lastDay ? day : all;

        long low = NONE, high = NONE, volume = 0L;
        for (Trade t : use) {
            low = low == NONE ? t.price : Math.min(low, t.price);
            high = high == NONE ? t.price : Math.max(high, t.price);
            volume = saturatingAdd(volume, t.quantity);
        }
        // Null viewer: only the best bid and ask are needed here.
        ItemRow row = row(state, null, itemId, now);
        long spread = (row.buyNow == NONE || row.sellNow == NONE) ? NONE : row.buyNow - row.sellNow;
        return new Stats(use, lastDay, low, high, volume, spread);
    }

    /** Percent change from the last trade older than a day to the newest trade. */
    static Double dayChange(List<Trade> oldestFirst, long now) {
        if (oldestFirst.size() < 2) return null;
        Trade newest = oldestFirst.get(oldestFirst.size() - 1);
        Trade before = null;
        // Walks oldest first and stops at the first trade inside the day, so before is the newest
        // trade at least a day old. Example: 100 two days ago, 120 thirty hours ago, 150 an hour
        // ago give before = 120 and +25%.
        for (Trade t : oldestFirst) {
            if (t.timestamp > now - DAY_MS) break;
            before = t;
        }
        // No trade older than a day, or a non-positive base price, means no percentage and no
        // division by zero.
        if (before == null || before.price <= 0L) return null;
        return (newest.price - before.price) * 100.0 / before.price;
    }

    // ---------------- depth ----------------

    /** One price level of the book. */
    public static final class Level {
        public final long price;
        public final long volume;
        public final int orders;
        /** The viewer has size resting at this level. */
        public final boolean yours;
        Level(long price, long volume, int orders, boolean yours) {
            this.price = price; this.volume = volume; this.orders = orders; this.yours = yours;
        }
    }

    /** The two sides of the book, best price first. Asks: what can be bought. Bids: what can be sold to. */
    public static final class Depth {
        public final List<Level> asks;
        public final List<Level> bids;
        Depth(List<Level> asks, List<Level> bids) { this.asks = asks; this.bids = bids; }
    }

    public static Depth depth(MarketState state, UUID me, String itemId, int maxLevels) {
        OrderBook book = state.peekBook(itemId);
        if (book == null) return new Depth(Collections.emptyList(), Collections.emptyList());
        return new Depth(group(book.restingAsks(), me, maxLevels),
                         group(book.restingBids(), me, maxLevels));
    }

    /** Aggregate an already best-first list of same-side orders into price levels. */
    private static List<Level> group(List<Order> bestFirst, UUID me, int maxLevels) {
        List<Level> out = new ArrayList<>();
        int i = 0;
        // A non-positive maxLevels yields an empty list.
        while (i < bestFirst.size() && out.size() < maxLevels) {
            long price = bestFirst.get(i).price();
            long volume = 0L;
            int orders = 0;
            boolean yours = false;
            // Equal prices sit next to each other only because the input is sorted best first.
            while (i < bestFirst.size() && bestFirst.get(i).price() == price) {
                Order o = bestFirst.get(i);
                volume = saturatingAdd(volume, o.volume());
                orders++;
                yours |= me != null && me.equals(o.userID());
                i++;
            }
            out.add(new Level(price, volume, orders, yours));
        }
        return out;
    }

    // ---------------- placing a quote ----------------

    /**
     * An order's price and amount as the numbers it will carry: its total, the listing fee,
     * the tax on a sale, what must be in the wallet, and how much of it would fill against
     * the book as it stands at the moment of the quote.
     */
    public static final class Quote {
        public final long total;
        /** Credits taken for the listing itself. */
        public final long listingFee;
        /** Tax taken out of a sale; 0 for a buy. */
        public final long tradingFee;
        public final long fillsNow;
        /** What must be sitting in the viewer's balance: a buy reserves its cost plus the listing fee. */
        public final long creditsNeeded;
        public final boolean affordable;
        /** false when the numbers cannot form an order at all (overflow). */
        public final boolean sensible;

        Quote(long total, long listingFee, long tradingFee, long fillsNow, long creditsNeeded,
              boolean affordable, boolean sensible) {
            this.total = total;
            this.listingFee = listingFee;
            this.tradingFee = tradingFee;
            this.fillsNow = fillsNow;
            this.creditsNeeded = creditsNeeded;
            this.affordable = affordable;
            this.sensible = sensible;
        }
    }

    public static Quote quote(MarketState state, UUID me, String itemId, boolean isBid,
                              long price, long amount) {
        // A non-positive price or amount returns an all-zero quote that counts as affordable and
        // sensible.
        if (price <= 0L || amount <= 0L) {
            return new Quote(0L, 0L, 0L, 0L, 0L, true, true);
        }
        // With no viewer the general fee is used and the wallet reads as 0.
        long fee = me == null ? state.listingFee() : state.listingFeeFor(me);
        long credits = me == null ? 0L : state.wallets().getBalance(me);
        try {
            long total = Math.multiplyExact(price, amount);
            // A sale pays tax on its total; a buy reserves its total plus the listing fee.
            long trading = isBid ? 0L : MarketState.taxOn(total, state.taxBps());
            // A sale reserves only the fee; the items offered are not credits.
            long needed = isBid ? Math.addExact(total, fee) : fee;
            long fills = fillsNow(state, itemId, isBid, price, amount);
            return new Quote(total, fee, trading, fills, needed, credits >= needed, true);
        } catch (ArithmeticException tooBig) {
            // Overflow yields a quote that is neither affordable nor sensible, with total and
            // needed pinned at Long.MAX_VALUE.
            return new Quote(Long.MAX_VALUE, fee, 0L, 0L, Long.MAX_VALUE, false, false);
        }
    }

    /** How much of a new order would trade against the opposite side as it stands. */
    static long fillsNow(MarketState state, String itemId, boolean isBid, long price, long amount) {
        OrderBook book = state.peekBook(itemId);
        if (book == null) return 0L;
        long filled = 0L;
        for (Order o : isBid ? book.restingAsks() : book.restingBids()) {
            // A bid crosses asks at or below its price; an ask crosses bids at or above it.
            // Because lists are best first, the first miss ends the scan.
            boolean crosses = isBid ? o.price() <= price : o.price() >= price;
            if (!crosses) break;
            filled = saturatingAdd(filled, o.volume());
            // Capped at the order's own size. Example: asks 5 at 10 and 8 at 11, a bid for 10 at
            // 11 gives 13, reported as 10.
            if (filled >= amount) return amount;
        }
        return filled;
    }

    // ---------------- your orders ----------------

    /** The viewer's open orders: by item, sells before buys. */
    public static List<Order> yourOrders(MarketState state, UUID me) {
        if (me == null) return Collections.emptyList();
        List<Order> out = new ArrayList<>(state.restingOrdersOf(me));
        out.sort((a, b) -> {
            int byItem = a.itemID().compareTo(b.itemID());
            if (byItem != 0) return byItem;
            // Within an item, asks come first, lowest ask first, then bids from the highest down,
            // so each side shows its best price first.
            if (a.isBid() != b.isBid()) return a.isBid() ? 1 : -1;       // asks before bids
            return a.isBid() ? Long.compare(b.price(), a.price())        // bids desc
                             : Long.compare(a.price(), b.price());       // asks asc
        });
        return out;
    }

    // ---------------- my trades ----------------

    /** One executed trade, from the viewer's side. */
    public static final class YourTrade {
        public final Trade trade;
        /** true = the viewer bought; false = the viewer sold. */
        public final boolean bought;
        YourTrade(Trade trade, boolean bought) { this.trade = trade; this.bought = bought; }
    }

    /**
     * The viewer's own executed trades, newest first, across every item the tape still
     * remembers.
     */
    public static List<YourTrade> yourTrades(MarketState state, UUID me, int limit) {
        if (me == null) return Collections.emptyList();
        List<YourTrade> out = new ArrayList<>();
        for (String item : state.trades().tradedItems()) {
            for (Trade t : state.trades().recentFor(item)) {
                // Buyer is checked first, so a trade where the viewer is on both sides counts as a
                // buy.
                if (me.equals(t.buyerId)) out.add(new YourTrade(t, true));
                else if (me.equals(t.sellerId)) out.add(new YourTrade(t, false));
            }
        }
        out.sort((a, b) -> Long.compare(b.trade.seq, a.trade.seq));      // newest first
        // limit must not be negative, or subList throws; the copy keeps the result from being a
        // view of the full list.
        return out.size() > limit ? new ArrayList<>(out.subList(0, limit)) : out;
    }

    // ---------------- profit & loss ----------------

    /** Credits realized, plus the market value of what is still held less its cost. */
    public static final class Pnl {
        public final UUID who;
        public final long realized;
        public final long open;
        Pnl(UUID who, long realized, long open) {
            this.who = who; this.realized = realized; this.open = open;
        }
    }

    /** P&L for one account: realized as the state records it, open valued at {@link #marketPrice}. */
    public static Pnl pnl(MarketState state, UUID who, long now) {
        long open = 0L;
        for (Map.Entry<String, long[]> e : state.positionsOf(who).entrySet()) {
            // Index 0 is units held and index 1 is their cost.
            long units = e.getValue()[0];
            long cost = e.getValue()[1];
            long price = marketPrice(state.trades().recentFor(e.getKey()));
            // A position with no market price adds nothing, so its cost does not count against
            // open P&L either.
            if (price == NONE || units <= 0L) continue;        // no price -> no claim either way
            double value = (double) units * price;
            // A value at or above 2^63 cannot fit a long, so it pins to Long.MAX_VALUE without
            // subtracting cost.
            open = saturatingAdd(open, value >= Long.MAX_VALUE ? Long.MAX_VALUE : Math.round(value) - cost);
        }
        return new Pnl(who, state.realizedPnl(who), open);
    }

    /** Everyone who has traded, best realized P&L first. Bots are not players: excluded. */
    public static List<Pnl> leaderboard(MarketState state, long now) {
        List<Pnl> out = new ArrayList<>();
        for (UUID u : state.registeredUsers()) {
            if (state.isBot(u)) continue;
            Pnl p = pnl(state, u, now);
            // An account with zero realized and zero open P&L is left off the board.
            if (p.realized == 0L && p.open == 0L) continue;    // never traded: not a standing
            out.add(p);
        }
        out.sort((a, b) -> {
            int byRealized = Long.compare(b.realized, a.realized);
            return byRealized != 0 ? byRealized : Long.compare(b.open, a.open);
        });
        return out;
    }

    // ---------------- formatting ----------------

    /** A signed credit amount, "+120" / "-35" / "0". */
    public static String signed(long v) {
        // Negative numbers keep the minus sign from Long.toString.
        return v > 0 ? "+" + v : Long.toString(v);
    }

    public static String price(long p) {
        return p == NONE ? "-" : Long.toString(p);
    }

    /** Percent change, "+12%" / "-3%" / "0%"; "" for null. */
    public static String change(Double percent) {
        if (percent == null) return "";
        // Math.round rounds halves upward: -2.5 prints as "-2%".
        long rounded = Math.round(percent);
        return (rounded > 0 ? "+" : "") + rounded + "%";
    }

    /** Age: "just now" / "3 min ago" / "14 h ago" / "2 days ago". */
    public static String ago(long then, long now) {
        // A time in the future clamps to 0 and reads "just now"; division floors, so 119 s reads
        // "1 min ago".
        long s = Math.max(0L, (now - then) / 1000L);
        if (s < 60)     return "just now";
        if (s < 3600)   return (s / 60) + " min ago";
        if (s < 86400)  return (s / 3600) + " h ago";
        long d = s / 86400;
        return d + (d == 1 ? " day ago" : " days ago");
    }

    private static long saturatingAdd(long a, long b) {
        long r = a + b;
        // Any overflow returns Long.MAX_VALUE, even a sum of two large negatives.
        return ((a ^ r) & (b ^ r)) < 0 ? Long.MAX_VALUE : r;
    }
}
