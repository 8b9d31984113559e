package io.github.torravan.economiesmod.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Bot types, the item basket and the per-version grants and production rules.
 */
public final class BotRules {
    public static final String PRODUCER = "producer";
    public static final String MARKET_MAKER = "maker";

    private BotRules() {}

    /** Every deployable bot type. */
    public static final List<String> TYPES =
            Collections.unmodifiableList(Arrays.asList(PRODUCER, MARKET_MAKER));

    public static boolean isType(String type) { return TYPES.contains(type); }

    /**
     * The basket of items the bots make and trade.
     */
    public static final List<String> ITEMS = Collections.unmodifiableList(Arrays.asList("minecraft:oak_log", "minecraft:cobblestone", "minecraft:coal", "minecraft:wheat", "minecraft:iron_ingot"));

    public static final int MAX_PER_TYPE = 8;

    /** Highest bot-definition version known to this binary. */
    public static final int LATEST_VERSION = 2;

    /** Units produced per production interval. */
    public static final long PRODUCTION_LOT = 16L;
    public static final long PRODUCTION_INTERVAL_MS = 600000L;
    public static final long PRODUCTION_CEILING = 512L;
    public static final int MAX_ACTIONS_PER_BATCH = 8;
    public static final String ACTION_PLACE = "place";
    public static final String ACTION_CANCEL = "cancel";
    public static final String ACTION_CONSUME = "consume";
    /** Spacing between the ids of orders placed from one batch. */
    public static final long BATCH_ORDER_STRIDE = 1L << 40;

    /** Versions 1 through {@link #LATEST_VERSION}. */
    public static boolean knownVersion(int v) { return v >= 1 && v <= LATEST_VERSION; }

    /** Starting credits of a type at a version: v2+ producer 1000, maker 1500; v1 producer 500, maker 3000. */
    public static long startingCredits(String type, int version) {
        // Every version from LATEST_VERSION up gets the v2 grants. Every version below it,
        // including 0 and negatives, gets the v1 grants.
        if (version >= LATEST_VERSION) // v2+
            return PRODUCER.equals(type) ? 1000 : 1500;
        // v1 = placeholder (+ anything older)
        return PRODUCER.equals(type) ? 500 : 3000;
    }

    /**
     * Starting stock of a basket item. v2+: a producer gets 256 of its product only, a maker 32 of each item;
     * v1: producer 512, maker 64 of each. Items outside the basket get nothing.
     */
    public static long startingItems(String type, int version, String itemId, String product) {
        // Non-basket items get 0 regardless of type or version.
        if (!ITEMS.contains(itemId)) return 0;
        if (version >= LATEST_VERSION)
            return PRODUCER.equals(type)
                    ? (itemId.equals(product) ? 256 : 0)
                    : 32;
        return PRODUCER.equals(type) ? 512 : 64;
    }

    /** The v1 starting credits: {@code startingCredits(type, 1)}. */
    public static long startingCredits(String type) {
        return startingCredits(type, 1);
    }

    /** The v1 starting stock per item. */
    public static long startingItemsEach(String type) {
        // Fixed v1 values; the version is not consulted.
        return PRODUCER.equals(type) ? 512 : 64;
    }

    /** Version-aware {@link #PRODUCTION_CEILING}: 256 from v2 on, 512 before. */
    public static long productionCeiling(int version) {
        return version >= LATEST_VERSION ? 256 : PRODUCTION_CEILING;
    }

    /**
     * Whether a bot of this type produces the item: only producers, only basket items, and only its product
     * when it has one.
     */
    public static boolean produces(String type, String product, String itemId) {
        if (!PRODUCER.equals(type) || !ITEMS.contains(itemId)) return false;
        // A null product produces every basket item.
        return product == null || product.equals(itemId);
    }

    /** The no-product convenience: {@code produces(type, null, itemId)}. */
    public static boolean produces(String type, String itemId) {
        return produces(type, null, itemId);
    }

    /**
     * Units a producer may make over the elapsed time: {@link #PRODUCTION_LOT} per whole interval plus a
     * proportional share of the part interval, saturating at {@link Long#MAX_VALUE}.
     */
    public static long productionAllowance(long elapsedMs) {
        if (elapsedMs <= 0) return 0;
        long whole = elapsedMs / PRODUCTION_INTERVAL_MS;
        // The remainder is multiplied before dividing, so partial lots are not lost. Being below
        // 600000, it cannot overflow when multiplied by 16. For example, 900000 ms gives 1 whole
        // lot (16) plus 300000*16/600000 = 8, so 24.
        long part = elapsedMs % PRODUCTION_INTERVAL_MS * PRODUCTION_LOT / PRODUCTION_INTERVAL_MS;
        long lots;
        try {
            // Only an elapsed time too large for whole*16 to fit in a long saturates.
            lots = Math.addExact(Math.multiplyExact(whole, PRODUCTION_LOT), part);
        } catch (ArithmeticException e) {
            lots = Long.MAX_VALUE;
        }
        return lots;
    }

    /** Id of the order at {@code position} within batch {@code seq}. */
    public static long batchOrderId(long seq, int position) {
        // The int position is widened to long before multiplying. For example, seq 7 at position 3
        // is 7 + 3*2^40.
        return seq + position * BATCH_ORDER_STRIDE;
    }

    /** An order id for display: plain below the stride, otherwise {@code seq.position}. */
    public static String displayOrderId(long id) {
        if (id < BATCH_ORDER_STRIDE) return Long.toString(id);
        // Splits the id back into seq and position, e.g. 7 + 3*2^40 shows as "7.3".
        return id % BATCH_ORDER_STRIDE + "." + id / BATCH_ORDER_STRIDE;
    }
}
