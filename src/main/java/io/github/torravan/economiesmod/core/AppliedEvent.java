package io.github.torravan.economiesmod.core;

import java.util.List;

/** A logged event as {@link MarketState} applied it. */
public final class AppliedEvent {
    public final SequencedEvent event;
    /** False while a log is replayed, true for a new append. */
    public final boolean live;
    /** What the event recorded; null when it recorded nothing. */
    public final Result result;

    AppliedEvent(SequencedEvent event, boolean live, Result result) {
        this.event = event; this.live = live; this.result = result;
    }

    public static final class Result {
        public final List<Fill> fills;

        Result(List<Fill> fills) { this.fills = fills; }
    }
}
