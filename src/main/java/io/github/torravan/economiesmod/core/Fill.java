package io.github.torravan.economiesmod.core;

import java.util.UUID;

/** One fill an event recorded: who bought from whom, how many, for how many credits. */
public final class Fill {
    private final UUID buyerId;
    private final UUID sellerId;
    private final String itemId;
    private final long quantity;
    private final long amount;

    Fill(UUID buyerId, UUID sellerId, String itemId, long quantity, long amount) {
        this.buyerId = buyerId; this.sellerId = sellerId; this.itemId = itemId;
        this.quantity = quantity; this.amount = amount;
    }

    public UUID buyerId() { return buyerId; }
    public UUID sellerId() { return sellerId; }
    public String itemId() { return itemId; }
    public long quantity() { return quantity; }
    /** Credits: price times quantity. */
    public long amount() { return amount; }
}
