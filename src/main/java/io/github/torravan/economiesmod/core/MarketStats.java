package io.github.torravan.economiesmod.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.function.Function;

/**
 * The money supply, held by whom, and the most-held items. Bots are identifiable, so
 * "who is holding what" needs no player to be online.
 *
 * It is a consistent slice taken under the read lock.
 */
public final class MarketStats {

    /** A named claim on the economy. {@code bot} marks the bot's own accounts. */
    public static final class Holder {
        public final UUID id;
        public final boolean bot;
        public final long credits;
        Holder(UUID id, boolean bot, long credits) {
            this.id = id; this.bot = bot; this.credits = credits;
        }
    }

    /** The supply of one item, wherever it rests -- held in balances or on the books. */
    public static final class ItemTotal {
        public final String itemId;
        public final long units;
        /** Of {@link #units}, how much the bot's own accounts hold. */
        public final long botUnits;
        /** What a unit trades for now; -1 = never traded. */
        public final long marketPrice;
        ItemTotal(String itemId, long units, long botUnits, long marketPrice) {
            this.itemId = itemId; this.units = units; this.botUnits = botUnits; this.marketPrice = marketPrice;
        }
    }

    /** Credits held by players. */
    public long playerCredits;
    /** Credits held by the bot's own accounts. */
    public long botCredits;
    /** Credits held by players and bots together. */
    public long circulating() { return playerCredits + botCredits; }
    /** Credits removed from circulation by fees, ever. */
    public long burned;
    /** {@link #circulating} plus every credit ever burned. */
    public long issued() { return circulating() + burned; }
    /** Distinct human accounts on the stipend roster. */
    public int players;
    public int bots;
    /** Open orders right now, both sides. */
    public int openOrders;
    /** Trades ever executed. */
    public long fills;
    /** Every credit holder with a non-zero balance, richest first. */
    public final List<Holder> holders = new ArrayList<>();
    /** Every item with a positive supply, biggest supply first. */
    public final List<ItemTotal> items = new ArrayList<>();

    private MarketStats() {}

    /** Take the census. One pass, under the read lock. */
    public static MarketStats of(MarketState state) {
        // Every read below happens under one read-lock hold, so totals, holders and counts all
        // describe the same moment; the unlock is in finally so an exception cannot leave the lock
        // held.
        MarketStats s = new MarketStats();
        Lock r = state.readLock();
        r.lock();
        try {
            // ---- credits ----------------------------------------------------------------
            // wallet balance + credits locked behind this user's resting bids
            Map<UUID, Long> credits = new HashMap<>(state.wallets().all());

            // ---- items ------------------------------------------------------------------
            Map<String, Long> units = new HashMap<>();
            Map<String, Long> botUnits = new HashMap<>();
            // held in balances
            for (Map.Entry<UUID, Map<String, Long>> e : state.itemBalances().all().entrySet()) {
                boolean bot = state.isBot(e.getKey());
                for (Map.Entry<String, Long> held : e.getValue().entrySet()) {
                    // A null or non-positive balance adds nothing, so a negative holding never
                    // lowers an item's total.
                    long n = held.getValue() == null ? 0L : held.getValue();
                    if (n <= 0L) continue;
                    units.merge(held.getKey(), n, MarketStats::add);
                    if (bot) botUnits.merge(held.getKey(), n, MarketStats::add);
                }
            }
            // sitting on the books: asks hold items, bids lock credits
            for (String itemId : state.activeItems()) {
                OrderBook book = state.peekBook(itemId);
                if (book == null) continue;
                for (Order o : book.restingBids()) {
                    s.openOrders++;
                    // A resting bid locks volume times its limit price; mul saturates, so a huge
                    // bid counts as Long.MAX_VALUE instead of wrapping.
                    credits.merge(o.userID(), mul(o.volume(), o.price()), MarketStats::add);
                }
                for (Order o : book.restingAsks()) {
                    s.openOrders++;
                    units.merge(itemId, o.volume(), MarketStats::add);
                    // Bot ownership is judged per order, so a bot's resting asks count toward
                    // botUnits as well as units.
                    if (state.isBot(o.userID())) botUnits.merge(itemId, o.volume(), MarketStats::add);
                }
            }

            // ---- shape credits into the report --------------------------------------------
            for (Map.Entry<UUID, Long> e : credits.entrySet()) {
                // Zero balances still pass through the credit totals but are not listed; negative
                // ones are listed and sort to the end.
                long c = e.getValue() == null ? 0L : e.getValue();
                boolean bot = state.isBot(e.getKey());
                if (bot) s.botCredits = add(s.botCredits, c);
                else     s.playerCredits = add(s.playerCredits, c);
                if (c != 0L) s.holders.add(new Holder(e.getKey(), bot, c));
            }
            // Long.compare instead of subtraction, which could overflow; ties keep HashMap order,
            // which is not fixed.
            s.holders.sort((a, b) -> Long.compare(b.credits, a.credits));

            for (Map.Entry<String, Long> e : units.entrySet()) {
                // Drops items whose merged total is not positive, for example an ask resting with
                // no volume.
                if (e.getValue() <= 0L) continue;
                s.items.add(new ItemTotal(e.getKey(), e.getValue(),
                        botUnits.getOrDefault(e.getKey(), 0L),
                        MarketView.marketPrice(state.trades().recentFor(e.getKey()))));
            }
            s.items.sort((a, b) -> Long.compare(b.units, a.units));

            // Read inside the lock so these counts match the same slice as the totals above.
            s.burned = state.creditsBurned();
            s.bots = state.bots().size();
            s.players = state.stipendClaimants();
            s.fills = state.fillsEver();
        } finally {
            r.unlock();
        }
        return s;
    }

    /**
     * A compact, human account, for a console or a chat reply. Needs no player online.
     *
     * @param nameOf name for a known account id, or null to show the id
     */
    public String describe(Function<UUID, String> nameOf, int topHolders, int topItems) {
        StringBuilder out = new StringBuilder();
        out.append(String.format(Locale.ROOT, "credits held      %,d  (players %,d, bots %,d)%n",
                circulating(), playerCredits, botCredits));
        out.append(String.format(Locale.ROOT, "burned by fees    %,d%n", burned));
        out.append(String.format(Locale.ROOT, "issued, all time  %,d%n", issued()));
        out.append(String.format(Locale.ROOT, "people %d, bots %d, open orders %,d, trades %,d%n",
                players, bots, openOrders, fills));

        out.append("richest:");
        int shown = 0;
        for (Holder h : holders) {
            // shown counts attempts, so it stays 0 only when the list is empty.
            if (shown++ >= topHolders) break;
            String name = nameOf == null ? null : nameOf.apply(h.id);
            // Falls back to the first 8 characters of the UUID, its first dash-free group.
            if (name == null) name = h.id.toString().substring(0, 8);
            out.append(String.format(Locale.ROOT, "%n  %-24s %,d%s",
                    name, h.credits, h.bot ? "  (bot)" : ""));
        }
        if (shown == 0) out.append(" nobody holds anything yet");

        out.append(String.format(Locale.ROOT, "%n"));
        out.append("most held items:");
        shown = 0;
        for (ItemTotal t : items) {
            if (shown++ >= topItems) break;
            // Strips the 10-character "minecraft:" prefix, so "minecraft:stone" prints as "stone".
            String id = t.itemId.startsWith("minecraft:") ? t.itemId.substring(10) : t.itemId;
            out.append(String.format(Locale.ROOT, "%n  %-24s %,d%s  %s",
                    id, t.units,
                    t.botUnits > 0 ? String.format(Locale.ROOT, " (%,d with bots)", t.botUnits) : "",
                    t.marketPrice > 0 ? "at " + t.marketPrice : "never traded"));
        }
        if (shown == 0) out.append(" none yet");
        return out.toString();
    }

    /**
     * Saturating add: if r's sign differs from both operands the sum overflowed, and the result
     * pins to the bound on a's side, e.g. MAX_VALUE + 1 gives MAX_VALUE.
     */
    private static long add(long a, long b) {
        long r = a + b;
        if (((a ^ r) & (b ^ r)) < 0) return a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        return r;
    }

    private static long mul(long a, long b) {
        try {
            return Math.multiplyExact(a, b);
        } catch (ArithmeticException overflow) {
            // Any overflow reports Long.MAX_VALUE, whatever the sign of the true product.
            return Long.MAX_VALUE;
        }
    }
}
