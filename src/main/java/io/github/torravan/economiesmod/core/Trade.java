package io.github.torravan.economiesmod.core;

import java.util.UUID;

/** One execution on the tape, at the resting order's price. */
public final class Trade {
    /** The seq of the event that made it. */
    public final long seq;
    public final String itemId;
    public final UUID buyerId;
    public final UUID sellerId;
    public final long price;
    public final long quantity;
    public final long timestamp;

    Trade(long seq, String itemId, UUID buyerId, UUID sellerId, long price, long quantity, long timestamp) {
        this.seq = seq; this.itemId = itemId; this.buyerId = buyerId; this.sellerId = sellerId;
        this.price = price; this.quantity = quantity; this.timestamp = timestamp;
    }
}
