package io.github.torravan.economiesmod.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One item's resting orders, each side best price first and, within a price, oldest first. */
public final class OrderBook {
    private final List<Order> bids = new ArrayList<>();
    private final List<Order> asks = new ArrayList<>();

    /** Highest price first. */
    public List<Order> restingBids() { return Collections.unmodifiableList(bids); }

    /** Lowest price first. */
    public List<Order> restingAsks() { return Collections.unmodifiableList(asks); }

    void add(Order o) {
        List<Order> side = o.isBid() ? bids : asks;
        int i = 0;
        // Goes behind every order at a price as good or better, so equal prices stay oldest first.
        while (i < side.size() && (o.isBid() ? side.get(i).price() >= o.price() : side.get(i).price() <= o.price())) i++;
        side.add(i, o);
    }

    void remove(Order o) { (o.isBid() ? bids : asks).remove(o); }

    boolean isEmpty() { return bids.isEmpty() && asks.isEmpty(); }
}
