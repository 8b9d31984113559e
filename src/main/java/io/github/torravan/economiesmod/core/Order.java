package io.github.torravan.economiesmod.core;

import java.util.UUID;

/** An order resting on a book: its limit price ({@link #price}) and the units still open ({@link #volume}). */
public final class Order {
    private final long orderId;
    private final UUID userID;
    private final String itemID;
    private final boolean isBid;
    private final long price;
    long volume;

    Order(long orderId, UUID userID, String itemID, boolean isBid, long price, long volume) {
        this.orderId = orderId; this.userID = userID; this.itemID = itemID;
        this.isBid = isBid; this.price = price; this.volume = volume;
    }

    public long orderId() { return orderId; }
    public UUID userID() { return userID; }
    public String itemID() { return itemID; }
    public boolean isBid() { return isBid; }
    public long price() { return price; }
    public long volume() { return volume; }
}
