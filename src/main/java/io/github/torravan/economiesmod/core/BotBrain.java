package io.github.torravan.economiesmod.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Bot decision logic: from a snapshot of the market ({@link BotView}) and the bot's own persistent memory map,
 * decides the actions a bot takes this tick.
 */
public interface BotBrain {
    /** The rule/catalog version ({@link BotRules#LATEST_VERSION}) this brain implements. */
    int version();

    /**
     * Decide this tick's actions from the snapshot. Zero or more actions in a deterministic order.
     */
    List<Event.BotAction> tick(BotView v);

    /** The brain for a bot type at a version, or {@code null} when the pair is unknown. */
    static BotBrain forType(String type, int version) {
        boolean producer = BotRules.PRODUCER.equals(type);
        boolean maker = BotRules.MARKET_MAKER.equals(type);
        // Version 1 maps to the placeholder brains and version 2 to the v2 brains. Any other
        // version, or a type that is neither producer nor maker, gives null.
        if (version == 1) {
            return producer ? new PlaceholderProducer() : maker ? new PlaceholderMarketMaker() : null;
        }
        if (version == 2) {
            return producer ? new Producer() : maker ? new MarketMaker() : null;
        }
        return null;
    }

    /** The version new bots of a type run; the same for every type. */
    static int currentVersion(String type) {
        // The type is ignored; every type gets LATEST_VERSION.
        return BotRules.LATEST_VERSION;
    }

    /**
     * A bot's read-only snapshot for one tick.
     */
    final class BotView {
        private final UUID self;
        private final MarketState state;
        private final Map<String, Object> memory;
        private final long tick, now;

        public BotView(UUID self, MarketState state, Map<String, Object> memory, long tick, long now) {
            this.self = self;
            this.state = state;
            this.memory = memory;
            this.tick = tick;
            this.now = now;
        }

        public UUID self() { return self; }

        public long tick() { return tick; }
        /** Epoch ms supplied by the engine. */
        public long now() { return now; }

        public String product() {
            MarketState.BotRecord r = state.bot(self);
            return r == null ? null : r.product;
        }

        /**
         * Items that aren't in the basket but have a proven market: at least {@code minTrades} of their last 20
         * trades, with at least {@code minTraders} distinct non-bot traders. Most-traded first, capped at {@code max}.
         */
        public List<String> establishedOutsideBasket(int minTrades, int minTraders, int max) {
            List<String> out = new ArrayList<>();
            Map<String, Long> volume = new HashMap<>();
            for (String id : state.trades().tradedItems()) {
                if (BotRules.ITEMS.contains(id)) continue;
                // The 20 here is the "last 20 trades" window that minTrades is measured against.
                List<Trade> recent = state.trades().recentFor(id, 20);
                if (recent.size() < minTrades) continue;
                Set<UUID> traders = new HashSet<>();
                long units = 0;
                for (Trade t : recent) {
                    // Bot accounts never count toward minTraders, so bots trading with each other
                    // cannot make an item look established.
                    if (!state.isBot(t.buyerId)) traders.add(t.buyerId);
                    if (!state.isBot(t.sellerId)) traders.add(t.sellerId);
                    units += t.quantity;
                }
                if (traders.size() < minTraders) continue;
                out.add(id);
                volume.put(id, units);
            }
            // Most-traded extras first, so a tight cap keeps the liquid ones.
            out.sort((a, b) -> Long.compare(volume.get(b), volume.get(a)));
            // The head is copied into a new list, so the result is not a view backed by the longer
            // list.
            return out.size() > max ? new ArrayList<>(out.subList(0, max)) : out;
        }

        /**
         * A going rate for an item, from its recent trades. {@code 0} means nobody has traded it yet; the caller
         * falls back to a static base.
         */
        public long marketPrice(String itemId) {
            return MarketView.marketPrice(state.trades().recentFor(itemId));
        }

        /** The bot's private persistent memory (mutable across ticks). */
        public Map<String, Object> memory() { return memory; }

        public long credits() { return state.wallets().getBalance(self); }

        public long stock(String itemId) { return state.itemBalances().getBalance(self, itemId); }

        /** Total volume this bot has resting for an item and side. {@code true} = bid. */
        public long resting(String itemId, boolean bids) { return state.restingVolume(self, itemId, bids); }

        /** The bot's own resting orders. */
        public List<Order> myOrders() { return state.restingOrdersOf(self); }

        /** Last execution price; 0 if no trades yet. */
        public long lastPrice(String itemId) { return state.trades().lastPrice(itemId); }

        /** The resting book on a side for an item (read-only). */
        public List<Order> book(String itemId, boolean bids) {
            OrderBook b = state.peekBook(itemId);
            if (b == null) return Collections.emptyList();
            return bids ? b.restingBids() : b.restingAsks();
        }

        /** True if this resting order belongs to a bot of the given type. */
        public boolean isBotOfType(Order o, String type) {
            MarketState.BotRecord r = state.bot(o.userID());
            return r != null && r.type.equals(type);
        }

        /** The active listing tax, in basis points. */
        public int taxBps() { return state.taxBps(); }
    }

    /**
     * The v2 base price of a basket item. Shared by {@link MarketMaker} and {@link Producer}; the v1 bases are
     * {@link BotBrain#basePrice}.
     */
    static long basePriceV2(String itemId) {
        switch (itemId) {
            case "minecraft:oak_log": return 10;
            case "minecraft:cobblestone": return 5;
            case "minecraft:coal": return 15;
            case "minecraft:wheat": return 10;
            case "minecraft:iron_ingot": return 40;
            default: return 5;
        }
    }

    /**
     * V2 anchor shared by {@link MarketMaker} and {@link Producer}: the going rate blended 70/30 with the static
     * base. Falls back entirely to the base with no trades.
     */
    static double anchor(BotView v, String itemId) {
        long market = v.marketPrice(itemId);
        long base = basePriceV2(itemId);
        // With trades, market 20 and base 10 give 0.7*20 + 0.3*10 = 17. A market of 0 leaves the
        // base alone, so basket anchors are never 0.
        return market <= 0 ? base : 0.7 * market + 0.3 * base;
    }

    /**
     * Shared re-quote step: if the order is already at this price and there is still volume to place, keep it;
     * else cancel the current one and place fresh at {@code price} with {@code lot} (skipped unless both are
     * positive).
     */
    static void requote(List<Event.BotAction> out, String item, boolean isBid, long price, Order current, long lot) {
        // A kept order is not resized even when lot differs from its volume. A lot of 0 always
        // falls through to a cancel.
        if (current != null && current.price() == price && lot > 0) return; // unchanged price & still has volume — keep it
        if (current != null) out.add(Event.BotAction.cancel(item, isBid, current.orderId()));
        // A price of 0 cancels without replacing. The makers use this to withdraw one side of
        // their quote.
        if (lot > 0 && price > 0) out.add(Event.BotAction.place(item, isBid, price, lot));
    }

    /**
     * The basket items rotated by the bot tick, so a shared budget isn't always spent on the same item first.
     */
    static List<String> rotated(long tick) {
        return rotated(BotRules.ITEMS, tick);
    }

    /** As {@link #rotated(long)} but over an explicit list. */
    static List<String> rotated(List<String> list, long tick) {
        List<String> items = new ArrayList<>(list);
        // For example, tick 7 over 5 items rotates by 2, so the item at index 3 comes first.
        if (!items.isEmpty()) Collections.rotate(items, (int) (tick % items.size()));
        return items;
    }

    /**
     * V2 producer. Makes one product; consumes the other basket items over time, sells its product and bids for
     * the inputs it is short of.
     */
    final class Producer implements BotBrain {
        static final long CASH_RESERVE = 200;
        static final long CASH_TARGET = 1000;
        static final double UPKEEP_VALUE_PER_HOUR = 40.0;
        static final double INPUT_TARGET_VALUE = 160.0;
        static final long SELL_LOT = 16;
        static final long BUY_LOT = 8;
        static final double MAX_APPETITE = 8.0;

        /** Grows with credits above {@link #CASH_TARGET}, from 1 up to {@link #MAX_APPETITE}. */
        static double appetite(long credits) {
            // For example, credits of 3500 give 1 + 2500/1000 = 3.5. At 1000 or below the appetite
            // is 1, and from 8000 up it is capped at 8.
            return Math.min(MAX_APPETITE, 1.0 + Math.max(0L, credits - CASH_TARGET) / 1000.0);
        }

        @Override public int version() { return 2; }

        @Override
        public List<Event.BotAction> tick(BotView v) {
            String product = v.product();
            if (product == null) return Collections.emptyList();
            Map<String, Object> mem = v.memory();
            long now = v.now();
            double appetite = appetite(v.credits());
            // Time since the last tick, capped at an hour.
            Object lastSeen = mem.get("lastTick");
            // The first tick accrues nothing. A clock that went backwards counts as 0. The stored
            // value must be a Long for the cast.
            long elapsed = lastSeen == null ? 0 : Math.min(3600000L, Math.max(0L, now - (Long) lastSeen));
            mem.put("lastTick", now);

            Map<String, Order> asks = new HashMap<>();
            Map<String, Order> bids = new HashMap<>();
            for (Order o : v.myOrders()) (o.isBid() ? bids : asks).put(o.itemID(), o);

            List<Event.BotAction> use = new ArrayList<>();
            List<Event.BotAction> sell = new ArrayList<>();
            List<Event.BotAction> buy = new ArrayList<>();

            // Consume inputs at an hourly value rate; the fractional need is carried in memory.
            for (String input : BotRules.ITEMS) {
                if (input.equals(product)) continue;
                // The carried need is stored as a Double; any other type makes the cast throw.
                double need = mem.get("need:" + input) == null ? 0.0 : (Double) mem.get("need:" + input);
                double value = Math.max(1.0, anchor(v, input));
                // For example, an input valued at 10 with appetite 1 gives a target of 16 units.
                // At a value of 40 the target is 4, and it is never below 2.
                long inputTarget = Math.max(2, Math.round(INPUT_TARGET_VALUE * appetite / value));
                // This is 40 credits' worth per hour times appetite, with elapsed converted from
                // ms to hours. For example, a value of 10 over one full hour adds 4 units.
                need += UPKEEP_VALUE_PER_HOUR / value * appetite * elapsed / 3.6E06;
                // Only whole units are consumed, and never more than is held. The fraction stays
                // in need.
                long take = Math.min((long) need, v.stock(input));
                if (take > 0) {
                    use.add(Event.BotAction.consume(input, take));
                    need -= take;
                }
                // The carried need is capped at the input target, so a long stretch without stock
                // cannot build an unbounded backlog.
                mem.put("need:" + input, Math.min(need, inputTarget));
            }

            // Sell the product, cheaper the closer its holding is to the production ceiling.
            Order ask = asks.get(product);
            long held = v.stock(product) + v.resting(product, false);
            // Holding counts stock plus resting asks, as a fraction of the v2 ceiling of 256,
            // capped at 1.
            double full = Math.min(1.0, (double) held / BotRules.productionCeiling(2));
            long floor = (basePriceV2(product) + 1) / 2;
            // The price runs from 1.15x the anchor when empty down to 0.90x at the ceiling. It
            // never falls below half the base rounded up, e.g. 8 for coal.
            long sellPrice = Math.max(floor, Math.round(anchor(v, product) * (1.15 - 0.25 * full)));
            // The current ask's volume is counted back because requote may cancel it and list the
            // units again.
            long sellLot = Math.min(SELL_LOT, v.stock(product) + (ask != null ? ask.volume() : 0));
            requote(sell, product, false, sellPrice, ask, sellLot);

            // Bid for inputs below target, more eagerly the shorter it is, within the credits above the reserve.
            long spendable = v.credits() - CASH_RESERVE;
            for (String input : rotated(v.tick())) {
                if (input.equals(product)) continue;
                Order bid = bids.get(input);
                long have = v.stock(input);
                long inputTarget = Math.max(2, Math.round(INPUT_TARGET_VALUE * appetite / Math.max(1.0, anchor(v, input))));
                // The lot is 8 units scaled by appetite up to 2x, i.e. 8 to 16, and never more
                // than the gap to the target.
                long lot = Math.min(Math.round(BUY_LOT * Math.min(2.0, appetite)), Math.max(0, inputTarget - have));
                // The input target is at least 2, so this division is never by zero.
                double shortfall = 1.0 - Math.min(1.0, (double) have / inputTarget);
                // Eagerness runs from 0.95 with full stock to 1.20 when out. Credits above
                // CASH_TARGET add 0.05.
                double eager = 0.95 + 0.25 * shortfall + (v.credits() > CASH_TARGET ? 0.05 : 0.0);
                long price = Math.max(1, Math.round(anchor(v, input) * eager));
                // The current bid's escrow goes back into the budget first, since requote may
                // cancel it. The price*lot deduction below then takes it out again.
                if (bid != null) spendable += bid.price() * bid.volume();
                // An unaffordable lot is shrunk to what the budget covers, not dropped.
                if (price * lot > spendable) lot = Math.max(0, spendable / price);
                requote(buy, input, true, price, bid, lot);
                spendable -= price * lot;
            }

            // Actions are emitted as consumes, then the sell, then the buys, in that fixed order.
            List<Event.BotAction> out = new ArrayList<>(use);
            out.addAll(sell);
            out.addAll(buy);
            return out;
        }
    }

    /**
     * V2 market-maker: quotes a bid and an ask around the anchor for every basket item and for established items
     * outside the basket, leaning on how much it holds.
     */
    final class MarketMaker implements BotBrain {
        public static final long TARGET = 32;  // stock to hold (resting + held)
        public static final long CAP = 96;     // stops bidding at this holding
        static final long LOT = 8;
        static final long CASH_RESERVE = 200;
        /** The support price, as a fraction of the base. */
        static final double SUPPORT = 0.5;
        /** The bar for an item outside the basket to be quoted ({@link BotView#establishedOutsideBasket}). */
        static final int EXTRA_MIN_TRADES = 5;
        static final int EXTRA_MIN_TRADERS = 3;
        static final int EXTRA_MAX_ITEMS = 8;
        /** Value-scaled economics for extra items: target, cap and lot are these values over the going rate. */
        static final double EXTRA_TARGET_VALUE = 160.0;
        static final double EXTRA_CAP_VALUE = 480.0;
        static final double EXTRA_LOT_VALUE = 80.0;

        @Override public int version() { return 2; }

        @Override
        public List<Event.BotAction> tick(BotView v) {
            Map<String, Order> bids = new HashMap<>();
            Map<String, Order> asks = new HashMap<>();
            for (Order o : v.myOrders()) (o.isBid() ? bids : asks).put(o.itemID(), o);

            List<Event.BotAction> out = new ArrayList<>();

            // Spending budget: credits above the reserve, plus what its own resting bids already hold.
            long spendable = v.credits() - CASH_RESERVE;
            // Escrow already held by its own bids counts as spendable, because requoting may
            // release it.
            for (Order o : bids.values()) spendable += o.price() * o.volume();

            List<String> items = new ArrayList<>(BotRules.ITEMS);
            items.addAll(v.establishedOutsideBasket(EXTRA_MIN_TRADES, EXTRA_MIN_TRADERS, EXTRA_MAX_ITEMS));
            // Quotes on an extra that is no longer established are withdrawn first, which releases
            // the escrow counted above.
            for (Order o : v.myOrders()) if (!items.contains(o.itemID())) out.add(Event.BotAction.cancel(o.itemID(), o.isBid(), o.orderId()));

            for (String item : rotated(items, v.tick())) {
                boolean basket = BotRules.ITEMS.contains(item);
                // Extras use the raw market price, which is 0 until an extra has traded. Basket
                // items use the anchor, which never is.
                double ref = basket ? anchor(v, item) : v.marketPrice(item);
                if (ref <= 0) continue; // an extra with no trades yet waits for one

                // For an extra with a going rate of 20: target 8, cap 24 and lot 4.
                long target = basket ? TARGET : Math.max(1, Math.round(EXTRA_TARGET_VALUE / ref));
                long cap = basket ? CAP : Math.max(2, Math.round(EXTRA_CAP_VALUE / ref));
                long lotSize = basket ? LOT : Math.max(1, Math.min(LOT, Math.round(EXTRA_LOT_VALUE / ref)));

                // Lean the centre down when holding above target, up when below; extras only ever lean down.
                long stock = v.stock(item);
                long held = stock + v.resting(item, false);
                // For example, holding 64 against a target of 32 gives lean 1 and a centre of
                // 0.88x ref. Holding nothing gives lean -1 and a centre of 1.12x ref.
                double lean = Math.max(-1.0, Math.min(2.0, (double) (held - target) / target));
                if (!basket) lean = Math.max(0.0, lean);
                double centre = Math.max(ref * 0.75, Math.min(ref * 1.25, ref * (1.0 - 0.12 * lean)));
                // The half-spread is 5% of ref, at least 1. For example, a ref of 40 gives a bid
                // near 38 and an ask near 42.
                long half = Math.max(1, Math.round(ref * 0.05));

                // Widen the spread when the last trade is far from the going rate.
                long last = v.lastPrice(item);
                long market = v.marketPrice(item);
                // For example, with a market of 20, a last trade above 25 or below 15 doubles the
                // half-spread.
                if (last > 0 && market > 0 && Math.abs(last - market) > market * 0.25) half *= 2;

                // Basket bids never go below the support fraction of the base.
                long support = basket ? (long) Math.ceil(basePriceV2(item) * SUPPORT) : 1;
                long bid = Math.max(Math.max(1, support), (long) Math.floor(centre - half));
                // The ask is at least one above the bid, so the maker's two quotes never cross
                // each other.
                long ask = Math.max(bid + 1, (long) Math.ceil(centre + half));
                // Don't quote into another maker's resting order.
                if (crossesAnotherMaker(v, item, true, bid)) bid = 0;
                if (crossesAnotherMaker(v, item, false, ask)) ask = 0;
                Order myBid = bids.get(item);
                Order myAsk = asks.get(item);
                // Bidding stops once stock plus resting asks reaches the cap.
                long bidLot = held < cap && bid > 0 ? lotSize : 0;
                // Unlike the producer, a maker bid is all or nothing; it is never shrunk to fit
                // the budget.
                if (bidLot > 0 && bid * bidLot > spendable) bidLot = 0;                // skip if it'd overspend
                long askLot = ask <= 0 ? 0 : Math.min(lotSize, stock + (myAsk != null ? myAsk.volume() : 0));
                requote(out, item, true, bid, myBid, bidLot);
                requote(out, item, false, ask, myAsk, askLot);
                spendable -= bid * bidLot; // a resting bid's escrow comes from this same pool
            }
            return out;
        }

        /** True if the price would cross another maker's order resting on the opposite side. */
        private static boolean crossesAnotherMaker(BotView v, String item, boolean isBid, long price) {
            for (Order o : v.book(item, !isBid)) {
                // A bid crosses an ask at or below its price; an ask crosses a bid at or above its
                // price.
                boolean crosses = isBid ? o.price() <= price : o.price() >= price;
                // Its own orders and those of producers never block a quote.
                if (crosses && !o.userID().equals(v.self()) && v.isBotOfType(o, BotRules.MARKET_MAKER)) return true;
            }
            return false;
        }
    }

    /**
     * v1 placeholder producer: asks for each basket item at the base price plus a premium for how far its
     * holding has dropped below the starting stock.
     */
    final class PlaceholderProducer implements BotBrain {
        @Override public int version() { return 1; }

        @Override
        public List<Event.BotAction> tick(BotView v) {
            List<Event.BotAction> out = new ArrayList<>();

            // Own resting asks, by item.
            Map<String, Order> resting = new HashMap<>();
            for (Order o : v.myOrders()) if (!o.isBid()) resting.put(o.itemID(), o);

            for (String item : BotRules.ITEMS) {
                long start = BotRules.startingItemsEach(BotRules.PRODUCER);
                long held = v.stock(item) + v.resting(item, false);
                long scarcity = Math.max(0, start - held);
                // Integer maths. For example, start 512 with 256 held gives base + base*256/512 =
                // 1.5x base; with nothing held it gives 2x base. At or above start it is just the
                // base.
                long price = basePrice(item) + basePrice(item) * scarcity / start;
                Order mine = resting.get(item);
                // Unlike requote, an order at the same price is kept whatever its volume.
                if (mine != null && mine.price() == price) continue;
                if (mine != null) out.add(Event.BotAction.cancel(item, false, mine.orderId()));
                long lot = Math.min(16, v.stock(item) + (mine != null ? mine.volume() : 0));
                if (lot > 0) out.add(Event.BotAction.place(item, false, Math.max(1, price), lot));
            }
            return out;
        }
    }

    /**
     * v1 <b>placeholder/demo</b> market-maker, kept compiling (registered for v1 only). It quotes a spread around
     * its own last trade with an inventory-leaning skew; requotes only when the price moves and skips a quote that
     * would cross another maker's resting order.
     */
    final class PlaceholderMarketMaker implements BotBrain {
        /** Stops bidding once holding this multiple of the starting stock. */
        public static final long MAX_HOLDING_MULTIPLE = 2;

        @Override public int version() { return 1; }

        @Override
        public List<Event.BotAction> tick(BotView v) {
            List<Event.BotAction> out = new ArrayList<>();
            Map<String, Order> bids = new HashMap<>();
            Map<String, Order> asks = new HashMap<>();
            for (Order o : v.myOrders()) (o.isBid() ? bids : asks).put(o.itemID(), o);
            long start = BotRules.startingItemsEach(BotRules.MARKET_MAKER);
            for (String item : BotRules.ITEMS) {
                long ref = v.lastPrice(item) > 0 ? v.lastPrice(item) : basePrice(item);
                // MEAN-REVERT lean by inventory-vs-target: too little -> lean up, too much -> lean down.
                long held = v.stock(item) + v.resting(item, false);
                // Lean is in percent: 95 when over the starting stock, 105 when under.
                long lean = held > start ? 95 : held < start ? 105 : 100;
                long bid = Math.max(1, ref * 90 * lean / 10000);
                // Ceiling division by 10000. For example, ref 10 at lean 100 gives bid
                // 10*90*100/10000 = 9 and ask (110000+9999)/10000 = 11.
                long ask = Math.max(bid + 1, (ref * 110 * lean + 9999) / 10000);
                // For example, 64 * 2 = 128 held stops bidding.
                if (held >= start * MAX_HOLDING_MULTIPLE) bid = 0; // holding limit: stop bidding when heavy
                // Don't quote into another maker's spread: no bid at or above its ask, no ask at or below its bid.
                if (crossesAnotherMaker(v, item, true, bid)) bid = 0;
                if (crossesAnotherMaker(v, item, false, ask)) ask = 0;
                // It bids only when credits cover a full lot of 8 at the bid price.
                requote(out, item, true, bid, bids.get(item), bid > 0 && v.credits() >= bid * 8 ? 8 : 0);
                requote(out, item, false, ask, asks.get(item), ask > 0 ? Math.min(8, v.stock(item)) : 0);
            }
            return out;
        }

        /** True if the price would cross another maker's order resting on the opposite side. */
        private static boolean crossesAnotherMaker(BotView v, String item, boolean isBid, long price) {
            for (Order o : v.book(item, !isBid)) {
                boolean crosses = isBid ? o.price() <= price : o.price() >= price;
                if (crosses && !o.userID().equals(v.self()) && v.isBotOfType(o, BotRules.MARKET_MAKER)) return true;
            }
            return false;
        }
    }

    /**
     * The v1 base price of a basket item, used by the placeholder bots before any trade has set a price.
     */
    static long basePrice(String itemId) {
        switch (itemId) {
            case "minecraft:oak_log": return 2;
            case "minecraft:cobblestone": return 1;
            case "minecraft:coal": return 3;
            case "minecraft:wheat": return 2;
            case "minecraft:iron_ingot": return 8;
            default: return 1;
        }
    }
}
