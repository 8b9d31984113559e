package io.github.torravan.economiesmod.core;

import java.util.List;
import java.util.UUID;

/**
 * Something that happened in a market: signed by whoever may say so, logged, then applied to the
 * {@link MarketState}. The class's simple name is its event type in the log.
 */
public abstract class Event {
    /** Whose event it is: the signer, or for the authority's events the user they act on. */
    public UUID userId;
    public UUID marketId;
    /** Lets the sender match the server's answer to what it sent. */
    public String clientEventId;
    /** Epoch ms, as the sender's clock read it. */
    public long timestamp;

    /** The first event of a market: who its authority is, and its rules. */
    public static final class MarketCreated extends Event {
        /** The public key that signs this event and the authority's events after it. */
        public String authorityKey;
        public boolean botsEnabled;
        public long listingFee;
        public int taxBps;
        /** The capture version in its wire form ({@link GameVersions#toWire}). */
        public String gameVersion;
    }

    public static final class KeyRegistered extends Event {
        public String publicKey;
    }

    public static final class StipendClaimed extends Event {
    }

    /** Items brought into the market from the game. */
    public static final class ItemsCaptured extends Event {
        public String itemId;
        public long amount;
    }

    /** A player's order; its id is the seq it is logged at. */
    public static final class PlaceOrder extends Event {
        public String itemId;
        public boolean isBid;
        public long price;
        public long amount;
    }

    public static final class CancelOrder extends Event {
        public long orderId;
    }

    /** The authority takes every order of a user off the book. */
    public static final class OrdersCancelled extends Event {
        public String reason;
    }

    /** A bot's decisions of one tick, applied in order. */
    public static final class BotActions extends Event {
        public List<BotAction> actions;
    }

    public static final class BotSpawned extends Event {
        public String botType;
        public int algorithmVersion;
        /** The item a producer makes; null for the others. */
        public String productItem;
    }

    public static final class BotProduced extends Event {
        public String itemId;
        public long amount;
    }

    public static final class BotPaused extends Event {
    }

    public static final class BotResumed extends Event {
    }

    /** One step of a {@link BotActions} batch; not an event of its own. */
    public static final class BotAction {
        /** {@link BotRules#ACTION_PLACE}, {@link BotRules#ACTION_CANCEL} or {@link BotRules#ACTION_CONSUME}. */
        public String kind;
        public String itemId;
        public boolean isBid;
        public long price;
        /** Units to place or to consume. */
        public long amount;
        public long orderId;

        public static BotAction place(String itemId, boolean isBid, long price, long lot) {
            BotAction a = of(BotRules.ACTION_PLACE, itemId);
            a.isBid = isBid;
            a.price = price;
            a.amount = lot;
            return a;
        }

        public static BotAction cancel(String itemId, boolean isBid, long orderId) {
            BotAction a = of(BotRules.ACTION_CANCEL, itemId);
            a.isBid = isBid;
            a.orderId = orderId;
            return a;
        }

        public static BotAction consume(String itemId, long amount) {
            BotAction a = of(BotRules.ACTION_CONSUME, itemId);
            a.amount = amount;
            return a;
        }

        private static BotAction of(String kind, String itemId) {
            BotAction a = new BotAction();
            a.kind = kind;
            a.itemId = itemId;
            return a;
        }
    }
}
