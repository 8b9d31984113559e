package io.github.torravan.economiesmod.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * One market, as its event log has built it: wallets, items, books, the tape and the bots.
 *
 * <p>Reads happen under {@link #readLock()}. Every change is a logged event applied by {@link #apply}
 * under the write lock, on the server's one host thread; {@link #check} says first whether an event may
 * be logged at all.</p>
 */
public final class MarketState {

    /** Credits a stipend pays. */
    static final long STIPEND = 100L;

    /** A bot's standing in the market. */
    public static final class BotRecord {
        public final String type;
        /** The item a producer makes; null for the others and for v1 producers. */
        public final String product;
        /** One past the highest number of its type when it was spawned. */
        public final int number;
        public final int algorithmVersion;
        private boolean paused;
        private final Map<String, Long> producedAt = new HashMap<>();

        BotRecord(String type, String product, int number, int algorithmVersion) {
            this.type = type; this.product = product; this.number = number; this.algorithmVersion = algorithmVersion;
        }

        public boolean paused() { return paused; }

        public boolean produces(String itemId) { return BotRules.produces(type, product, itemId); }

        /** Event time of its last delivery of the item, or of its spawn. */
        public long lastProducedAt(String itemId) { return producedAt.getOrDefault(itemId, 0L); }
    }

    /** Credits, by user. */
    public static final class Wallets {
        private final Map<UUID, Long> balances = new HashMap<>();

        public long getBalance(UUID user) { return balances.getOrDefault(user, 0L); }

        public Map<UUID, Long> all() { return Collections.unmodifiableMap(balances); }

        void add(UUID user, long credits) { balances.merge(user, credits, Long::sum); }
    }

    /** Units held outside the books, by user and item. */
    public static final class ItemBalances {
        private final Map<UUID, Map<String, Long>> balances = new HashMap<>();

        public long getBalance(UUID user, String itemId) { return heldBy(user).getOrDefault(itemId, 0L); }

        public Map<String, Long> heldBy(UUID user) {
            return Collections.unmodifiableMap(balances.getOrDefault(user, Collections.emptyMap()));
        }

        public Map<UUID, Map<String, Long>> all() { return Collections.unmodifiableMap(balances); }

        void add(UUID user, String itemId, long units) {
            balances.computeIfAbsent(user, u -> new HashMap<>()).merge(itemId, units, Long::sum);
        }
    }

    /** The tape: the last {@link #KEEP} trades of every item, oldest first. */
    public static final class Trades {
        static final int KEEP = 200;
        private final Map<String, List<Trade>> byItem = new LinkedHashMap<>();

        public Set<String> tradedItems() { return Collections.unmodifiableSet(byItem.keySet()); }

        public List<Trade> recentFor(String itemId) {
            return Collections.unmodifiableList(byItem.getOrDefault(itemId, Collections.emptyList()));
        }

        /** The last {@code n} of them. */
        public List<Trade> recentFor(String itemId, int n) {
            List<Trade> all = recentFor(itemId);
            return all.subList(Math.max(0, all.size() - n), all.size());
        }

        /** 0 when the item never traded. */
        public long lastPrice(String itemId) {
            List<Trade> all = recentFor(itemId);
            return all.isEmpty() ? 0L : all.get(all.size() - 1).price;
        }

        void add(Trade t) {
            List<Trade> tape = byItem.computeIfAbsent(t.itemId, k -> new ArrayList<>());
            tape.add(t);
            if (tape.size() > KEEP) tape.remove(0);
        }
    }

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private UUID marketId;
    private boolean botsEnabled;
    private String authorityKey;
    private long listingFee;
    private int taxBps;
    /** Wire form: null is the legacy version. */
    private String gameVersion;
    private final Wallets wallets = new Wallets();
    private final ItemBalances itemBalances = new ItemBalances();
    private final Trades trades = new Trades();
    private final Map<String, OrderBook> books = new HashMap<>();
    /** Every resting order, by id, in the order placed. */
    private final Map<Long, Order> orders = new LinkedHashMap<>();
    private final Map<UUID, String> keys = new LinkedHashMap<>();
    private final Map<UUID, BotRecord> bots = new LinkedHashMap<>();
    /** Event time of each claimant's last stipend. */
    private final Map<UUID, Long> stipends = new HashMap<>();
    /** By user and item: {units, cost}. */
    private final Map<UUID, Map<String, long[]>> positions = new HashMap<>();
    private final Map<UUID, Long> realized = new HashMap<>();
    private long burned;
    private long fillsEver;

    public Lock readLock() { return lock.readLock(); }

    public UUID marketId() { return marketId; }
    public boolean botsEnabled() { return botsEnabled; }
    /** The key that signs the authority's events: spawning, pausing, resuming, production, cancelling a user's orders. */
    public String botAuthorityKey() { return authorityKey; }
    public Wallets wallets() { return wallets; }
    public ItemBalances itemBalances() { return itemBalances; }
    public Trades trades() { return trades; }

    /** The item's book, or null when it never had one. */
    public OrderBook peekBook(String itemId) { return books.get(itemId); }

    /** Items with at least one resting order. */
    public List<String> activeItems() {
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, OrderBook> e : books.entrySet()) if (!e.getValue().isEmpty()) out.add(e.getKey());
        return out;
    }

    public long restingVolume(UUID user, String itemId, boolean bids) {
        long n = 0;
        for (Order o : orders.values())
            if (o.userID().equals(user) && o.itemID().equals(itemId) && o.isBid() == bids) n += o.volume();
        return n;
    }

    public List<Order> restingOrdersOf(UUID user) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders.values()) if (o.userID().equals(user)) out.add(o);
        return out;
    }

    /** Null for a user that is no bot. */
    public BotRecord bot(UUID user) { return bots.get(user); }

    /** In spawn order. */
    public Map<UUID, BotRecord> bots() { return Collections.unmodifiableMap(bots); }

    public boolean isBot(UUID user) { return bots.containsKey(user); }

    public int botCount(String type) {
        int n = 0;
        for (BotRecord r : bots.values()) if (r.type.equals(type)) n++;
        return n;
    }

    /** "Producer 2" and the like; null for a user that is no bot. */
    public String botName(UUID user) {
        BotRecord r = bots.get(user);
        return r == null ? null : Character.toUpperCase(r.type.charAt(0)) + r.type.substring(1) + " " + r.number;
    }

    public int taxBps() { return taxBps; }

    /** The tax on a sale's total at {@code bps} basis points, rounded down, without overflowing. */
    public static long taxOn(long total, int bps) {
        return total / 10000 * bps + total % 10000 * bps / 10000;
    }

    public long listingFee() { return listingFee; }

    /** Bots list for free. */
    public long listingFeeFor(UUID user) { return isBot(user) ? 0L : listingFee; }

    /** Item -> {units, cost} of what the user bought and still holds. */
    public Map<String, long[]> positionsOf(UUID user) {
        return Collections.unmodifiableMap(positions.getOrDefault(user, Collections.emptyMap()));
    }

    /** Proceeds of sales after tax, less the cost of what was sold. */
    public long realizedPnl(UUID user) { return realized.getOrDefault(user, 0L); }

    /** Everyone with a key, bots included. */
    public Set<UUID> registeredUsers() { return Collections.unmodifiableSet(keys.keySet()); }

    public long creditsBurned() { return burned; }

    public int stipendClaimants() { return stipends.size(); }

    public long fillsEver() { return fillsEver; }

    /** True for the events the market's authority signs. */
    public static boolean byAuthority(Event e) {
        return e instanceof Event.BotSpawned || e instanceof Event.BotProduced || e instanceof Event.BotPaused
                || e instanceof Event.BotResumed || e instanceof Event.OrdersCancelled;
    }

    /** The public key whose signature the event needs, or null when there is none. */
    public String signerKey(Event e) {
        if (e instanceof Event.MarketCreated) return ((Event.MarketCreated) e).authorityKey;
        if (e instanceof Event.KeyRegistered) return ((Event.KeyRegistered) e).publicKey;
        return byAuthority(e) ? authorityKey : keys.get(e.userId);
    }

    /** Null when the event may be logged now, else why not. */
    public String check(Event e) {
        if (e instanceof Event.MarketCreated) return marketId == null ? null : "this market already exists";
        if (marketId == null) return "the market has not been created yet";
        if (e instanceof Event.KeyRegistered) return keys.containsKey(e.userId) ? "this user already has a key" : null;
        if (e instanceof Event.BotSpawned) return checkSpawn((Event.BotSpawned) e);
        if (e instanceof Event.OrdersCancelled) return null;
        BotRecord bot = bots.get(e.userId);
        if (e instanceof Event.BotProduced) {
            Event.BotProduced p = (Event.BotProduced) e;
            if (bot == null || !bot.produces(p.itemId)) return "this bot does not produce " + p.itemId;
            return p.amount > 0 ? null : "nothing was produced";
        }
        if (e instanceof Event.BotPaused) return bot == null || bot.paused ? "not a running bot" : null;
        if (e instanceof Event.BotResumed) return bot == null || !bot.paused ? "not a paused bot" : null;
        if (e instanceof Event.BotActions) {
            List<Event.BotAction> actions = ((Event.BotActions) e).actions;
            if (bot == null) return "only a bot sends a batch";
            if (bot.paused) return "this bot is paused";
            return actions == null || actions.isEmpty() || actions.size() > BotRules.MAX_ACTIONS_PER_BATCH
                    ? "a batch holds 1 to " + BotRules.MAX_ACTIONS_PER_BATCH + " actions" : null;
        }
        if (!keys.containsKey(e.userId)) return "no key is registered for this user";
        if (e instanceof Event.CancelOrder) {
            Order o = orders.get(((Event.CancelOrder) e).orderId);
            return o != null && o.userID().equals(e.userId) ? null : "you have no such order resting";
        }
        if (bot != null) return "a bot acts only in batches";
        if (e instanceof Event.StipendClaimed) {
            Long last = stipends.get(e.userId);
            return last == null || e.timestamp - last >= MarketView.DAY_MS ? null
                    : "the stipend is paid once a day";
        }
        if (e instanceof Event.ItemsCaptured) {
            Event.ItemsCaptured c = (Event.ItemsCaptured) e;
            if (c.amount <= 0) return "nothing to capture";
            return ItemVersions.availableIn(c.itemId, gameVersion) ? null
                    : c.itemId + " does not exist in " + GameVersions.normalize(gameVersion);
        }
        if (e instanceof Event.PlaceOrder) {
            Event.PlaceOrder p = (Event.PlaceOrder) e;
            return cannotPlace(e.userId, p.itemId, p.isBid, p.price, p.amount);
        }
        return "unknown event";
    }

    private String checkSpawn(Event.BotSpawned s) {
        if (!botsEnabled) return "this market has no bots";
        if (!BotRules.isType(s.botType)) return "there is no bot type " + s.botType;
        if (!BotRules.knownVersion(s.algorithmVersion)) return "there is no algorithm version " + s.algorithmVersion;
        if (!keys.containsKey(s.userId) || bots.containsKey(s.userId)) return "not a new bot with a registered key";
        if (botCount(s.botType) >= BotRules.MAX_PER_TYPE)
            return "this market already has " + BotRules.MAX_PER_TYPE + ", the most it can have";
        return s.productItem == null || BotRules.ITEMS.contains(s.productItem) ? null
                : s.productItem + " is not a basket item";
    }

    /** Null when the user can pay the fee and reserve the order, else why not. */
    private String cannotPlace(UUID user, String itemId, boolean isBid, long price, long amount) {
        if (price <= 0 || amount <= 0) return "the price and the amount must be positive";
        long fee = listingFeeFor(user);
        long credits = wallets.getBalance(user);
        if (!isBid) {
            if (itemBalances.getBalance(user, itemId) < amount) return "you do not hold " + amount + " " + itemId;
            return credits < fee ? "the listing fee is " + fee + " credits" : null;
        }
        try {
            long needed = Math.addExact(Math.multiplyExact(price, amount), fee);
            return credits < needed ? "this needs " + needed + " credits" : null;
        } catch (ArithmeticException tooBig) {
            return "the order is too large";
        }
    }

    /** Applies a logged event that {@link #check} allowed. */
    public AppliedEvent apply(SequencedEvent se, boolean live) {
        Lock write = lock.writeLock();
        write.lock();
        try {
            Event e = se.event;
            UUID user = e.userId;
            List<Fill> fills = null;
            if (e instanceof Event.MarketCreated) {
                Event.MarketCreated m = (Event.MarketCreated) e;
                marketId = m.marketId;
                authorityKey = m.authorityKey;
                botsEnabled = m.botsEnabled;
                listingFee = m.listingFee;
                taxBps = m.taxBps;
                gameVersion = m.gameVersion;
            } else if (e instanceof Event.KeyRegistered) {
                keys.put(user, ((Event.KeyRegistered) e).publicKey);
            } else if (e instanceof Event.StipendClaimed) {
                wallets.add(user, STIPEND);
                stipends.put(user, e.timestamp);
            } else if (e instanceof Event.ItemsCaptured) {
                Event.ItemsCaptured c = (Event.ItemsCaptured) e;
                itemBalances.add(user, ItemVersions.canonical(c.itemId), c.amount);
            } else if (e instanceof Event.PlaceOrder) {
                Event.PlaceOrder p = (Event.PlaceOrder) e;
                fills = new ArrayList<>();
                place(user, p.itemId, p.isBid, p.price, p.amount, se.seq, se, fills);
            } else if (e instanceof Event.CancelOrder) {
                cancel(orders.get(((Event.CancelOrder) e).orderId));
            } else if (e instanceof Event.OrdersCancelled || e instanceof Event.BotPaused) {
                for (Order o : restingOrdersOf(user)) cancel(o);
                if (e instanceof Event.BotPaused) bots.get(user).paused = true;
            } else if (e instanceof Event.BotResumed) {
                bots.get(user).paused = false;
            } else if (e instanceof Event.BotSpawned) {
                spawn(user, (Event.BotSpawned) e);
            } else if (e instanceof Event.BotProduced) {
                Event.BotProduced p = (Event.BotProduced) e;
                itemBalances.add(user, p.itemId, p.amount);
                bots.get(user).producedAt.put(p.itemId, e.timestamp);
            } else if (e instanceof Event.BotActions) {
                fills = new ArrayList<>();
                List<Event.BotAction> actions = ((Event.BotActions) e).actions;
                for (int i = 0; i < actions.size(); i++) act(user, actions.get(i), i, se, fills);
            }
            return new AppliedEvent(se, live, fills == null ? null : new AppliedEvent.Result(fills));
        } finally {
            write.unlock();
        }
    }

    private void spawn(UUID user, Event.BotSpawned s) {
        int number = 0;
        for (BotRecord r : bots.values()) if (r.type.equals(s.botType)) number = Math.max(number, r.number);
        BotRecord bot = new BotRecord(s.botType, s.productItem, number + 1, s.algorithmVersion);
        wallets.add(user, BotRules.startingCredits(s.botType, s.algorithmVersion));
        for (String item : BotRules.ITEMS) {
            long units = BotRules.startingItems(s.botType, s.algorithmVersion, item, s.productItem);
            if (units > 0) itemBalances.add(user, item, units);
            bot.producedAt.put(item, s.timestamp);
        }
        bots.put(user, bot);
    }

    /** One action of a batch; one that cannot be carried out now is skipped. */
    private void act(UUID bot, Event.BotAction a, int position, SequencedEvent se, List<Fill> fills) {
        if (BotRules.ACTION_PLACE.equals(a.kind)) {
            if (cannotPlace(bot, a.itemId, a.isBid, a.price, a.amount) == null)
                place(bot, a.itemId, a.isBid, a.price, a.amount, BotRules.batchOrderId(se.seq, position), se, fills);
        } else if (BotRules.ACTION_CANCEL.equals(a.kind)) {
            Order o = orders.get(a.orderId);
            if (o != null && o.userID().equals(bot)) cancel(o);
        } else if (BotRules.ACTION_CONSUME.equals(a.kind)) {
            if (a.amount > 0 && itemBalances.getBalance(bot, a.itemId) >= a.amount)
                itemBalances.add(bot, a.itemId, -a.amount);
        }
    }

    /**
     * Takes the fee and the reserve, trades against the other side best price first and oldest first at the
     * resting order's price while they cross, and rests what is left.
     */
    private void place(UUID user, String itemId, boolean isBid, long price, long amount, long orderId,
                       SequencedEvent se, List<Fill> fills) {
        long fee = listingFeeFor(user);
        wallets.add(user, -fee);
        burned += fee;
        if (isBid) wallets.add(user, -price * amount);
        else itemBalances.add(user, itemId, -amount);
        OrderBook book = books.computeIfAbsent(itemId, k -> new OrderBook());
        Order taker = new Order(orderId, user, itemId, isBid, price, amount);
        List<Order> other = isBid ? book.restingAsks() : book.restingBids();
        while (taker.volume > 0 && !other.isEmpty()) {
            Order maker = other.get(0);
            if (isBid ? maker.price() > price : maker.price() < price) break;
            long quantity = Math.min(taker.volume, maker.volume);
            fill(isBid ? taker : maker, isBid ? maker : taker, maker.price(), quantity, se, fills);
            taker.volume -= quantity;
            maker.volume -= quantity;
            if (maker.volume == 0) {
                book.remove(maker);
                orders.remove(maker.orderId());
            }
        }
        if (taker.volume > 0) {
            book.add(taker);
            orders.put(orderId, taker);
        }
    }

    private void fill(Order bid, Order ask, long price, long quantity, SequencedEvent se, List<Fill> fills) {
        String itemId = ask.itemID();
        UUID buyer = bid.userID();
        UUID seller = ask.userID();
        long amount = price * quantity;
        long tax = taxOn(amount, taxBps);
        // The bid reserved its own limit; what the fill did not spend goes back.
        wallets.add(buyer, (bid.price() - price) * quantity);
        itemBalances.add(buyer, itemId, quantity);
        wallets.add(seller, amount - tax);
        burned += tax;
        long[] bought = position(buyer, itemId);
        bought[0] += quantity;
        bought[1] += amount;
        long[] sold = position(seller, itemId);
        long units = Math.min(quantity, sold[0]);
        long cost = units == 0 ? 0L : sold[1] * units / sold[0];
        sold[0] -= units;
        sold[1] -= cost;
        realized.merge(seller, amount - tax - cost, Long::sum);
        trades.add(new Trade(se.seq, itemId, buyer, seller, price, quantity, se.event.timestamp));
        fills.add(new Fill(buyer, seller, itemId, quantity, amount));
        fillsEver++;
    }

    private long[] position(UUID user, String itemId) {
        return positions.computeIfAbsent(user, u -> new HashMap<>()).computeIfAbsent(itemId, k -> new long[2]);
    }

    /** Takes a resting order off its book and gives its reserve back. */
    private void cancel(Order o) {
        books.get(o.itemID()).remove(o);
        orders.remove(o.orderId());
        if (o.isBid()) wallets.add(o.userID(), o.price() * o.volume());
        else itemBalances.add(o.userID(), o.itemID(), o.volume());
    }
}
