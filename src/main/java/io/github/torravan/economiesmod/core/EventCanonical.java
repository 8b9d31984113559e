package io.github.torravan.economiesmod.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The exact text a signature covers, and the log line an event is kept as.
 *
 * <p>The payload is the event type, then the event's fields as JSON with every object's keys in
 * sorted order, so it does not depend on the order a JVM lists a class's fields in.</p>
 */
public final class EventCanonical {
    private static final Gson GSON = new Gson();
    /** Every event class, by the type name it is logged under. */
    private static final Map<String, Class<? extends Event>> TYPES = new HashMap<>();

    static {
        for (Class<?> c : Event.class.getDeclaredClasses())
            if (Event.class.isAssignableFrom(c)) TYPES.put(c.getSimpleName(), c.asSubclass(Event.class));
    }

    private EventCanonical() {}

    /** The type an event is logged under: its class's simple name. */
    public static String typeOf(Event e) { return e.getClass().getSimpleName(); }

    public static String canonicalPayload(Event e) {
        return typeOf(e) + "\n" + sorted(GSON.toJsonTree(e));
    }

    private static JsonElement sorted(JsonElement json) {
        if (json.isJsonObject()) {
            JsonObject out = new JsonObject();
            new TreeMap<>(json.getAsJsonObject().asMap()).forEach((k, v) -> out.add(k, sorted(v)));
            return out;
        }
        if (json.isJsonArray()) {
            JsonArray out = new JsonArray();
            for (JsonElement e : json.getAsJsonArray()) out.add(sorted(e));
            return out;
        }
        return json;
    }

    /** The event of the named type read from its JSON, or null when no event has that type. */
    public static Event read(String type, JsonElement json) {
        Class<? extends Event> c = TYPES.get(type);
        return c == null ? null : GSON.fromJson(json, c);
    }

    /** One log line: the sequenced event as a JSON object. */
    public static String toLine(SequencedEvent se) {
        // Gson writes the event field as its runtime class, so every field of the event is kept.
        return GSON.toJsonTree(se).toString();
    }

    /** A log line read back, its event as the class its type names. */
    public static SequencedEvent fromLine(String line) {
        JsonObject o = JsonParser.parseString(line).getAsJsonObject();
        JsonElement event = o.remove("event");
        SequencedEvent se = GSON.fromJson(o, SequencedEvent.class);
        se.event = read(se.eventType, event);
        return se;
    }
}
