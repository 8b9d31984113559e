package io.github.torravan.economiesmod.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * What you bought and sold across every batch that applied while your client was away.
 *
 * <p>It reads each batch's recorded result and keeps only the fills this player actually traded in.</p>
 */
public final class AwaySummary {

    /** One item, summed across every batch away. */
    public static final class ItemTotal {
        public final String itemId;
        /** From your side of the trade. */
        public final boolean bought;
        private long quantity;
        private long credits;

        ItemTotal(String itemId, boolean bought) {
            this.itemId = itemId;
            this.bought = bought;
        }

        public long quantity() { return quantity; }
        /** Credits that changed hands: spent when {@link #bought}, earned otherwise. */
        public long credits() { return credits; }
    }

    private final UUID me;
    private final long afterSeq;
    /** Keyed by item and side, sorted by credits when read. */
    private final Map<String, ItemTotal> totals = new LinkedHashMap<>();
    private int fills;
    /** Credits you made, less what you spent. */
    private long net;

    /**
     * @param me       the player the summary is for
     * @param afterSeq only batches with a seq strictly after this count
     */
    public AwaySummary(UUID me, long afterSeq) {
        this.me = me;
        this.afterSeq = afterSeq;
    }

    /**
     * Fold in one applied batch. Drops anything that is not an away batch for this player: live ticks, batches at
     * or before {@code afterSeq}, and batches with no recorded result.
     */
    public synchronized void accept(AppliedEvent applied) {
        if (applied == null || applied.live || applied.event == null) return;
        // A batch whose seq equals afterSeq is skipped too; only seqs strictly greater are
        // counted.
        if (applied.event.seq <= afterSeq) return;
        if (applied.result == null || applied.result.fills == null) return;
        for (Fill f : applied.result.fills) {
            boolean bought = me.equals(f.buyerId());
            boolean sold = me.equals(f.sellerId());
            // A self-cross is no trade at all, and a fill you are not part of is somebody else's.
            if (bought == sold) continue;
            // The key joins item and side, so buying and selling the same item stay as two
            // separate totals, e.g. "minecraft:coal|b" and "minecraft:coal|s".
            ItemTotal t = totals.computeIfAbsent(f.itemId() + (bought ? "|b" : "|s"),
                    k -> new ItemTotal(f.itemId(), bought));
            t.quantity += f.quantity();
            t.credits += f.amount();
            // Buying lowers net and selling raises it, e.g. buying for 30 and then selling for 50
            // gives a net of 20.
            net += bought ? -f.amount() : f.amount();
            fills++;
        }
    }

    /** True when nothing traded away: nothing happened, or nothing involved you. */
    public synchronized boolean isEmpty() { return fills == 0; }

    /** The individual fills that made the totals up. */
    public synchronized int fills() { return fills; }

    /** Credits you made, less what you spent. */
    public synchronized long net() { return net; }

    /** Per item and side, largest credit movement first. */
    public synchronized List<ItemTotal> totals() {
        List<ItemTotal> out = new ArrayList<>(totals.values());
        // Sorted by credits, largest first. List.sort is stable, so ties keep the order in which
        // each item and side was first seen.
        out.sort((a, b) -> Long.compare(b.credits, a.credits));
        return out;
    }
}
