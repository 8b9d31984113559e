package io.github.torravan.economiesmod.core;

/** A logged event with its sequence number, hash-chain link and signature. */
public class SequencedEvent {
    public long seq;
    /**
     * The preceding event's hash, linking this entry into the chain.
     */
    public String prevHash;
    public String hash;
    public String eventType;
    public Event event;
    public String signature;
}
