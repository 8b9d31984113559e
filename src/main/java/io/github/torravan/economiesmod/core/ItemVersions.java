package io.github.torravan.economiesmod.core;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Item-id timeline over the bundled version list: when each item id first
 * exists, and renames (old bare id -> {index of the version the new id starts
 * at, new bare id}), used to block items that do not exist at the capture
 * version and to canonicalize captured ids. Pure Java (no game registry).
 */
public final class ItemVersions {

    private ItemVersions() {
    }


    /** The version list in release order (index 0 = the oldest version). */
    public static final List<String> VERSIONS = Collections.unmodifiableList(
            Arrays.asList(ItemVersionsData.VERSIONS));

    /** bare id -> index of the version it is first added in. */
    private static final Map<String, Integer> FIRST = new HashMap<>();
    /** bare new-id -> bare old-id it was renamed from. */
    private static final Map<String, String> FIRST_NAME_OF = new HashMap<>();
    /** bare old-id -> {index of the version the new id starts at, bare new-id}. */
    private static final Map<String, Object[]> RENAME = new HashMap<>();

    static {
        for (int i = 0; i < ItemVersionsData.ADDED.length; i++) {
            for (final String name : ItemVersionsData.ADDED[i].split(" ")) {
                // split(" ") yields empty tokens for doubled spaces. If a name appears in two
                // entries, the later index wins.
                if (!name.isEmpty()) FIRST.put(name, i);
            }
        }
        for (final String[] r : ItemVersionsData.RENAMED) {
            FIRST_NAME_OF.put(r[2], r[0]);
            RENAME.put(r[0], new Object[]{VERSIONS.indexOf(r[1]), r[2]});
        }
    }

    /** True if {@code version} is one of the supported/bundled version names. */
    public static boolean knowsVersion(final String version) {
        return VERSIONS.contains(GameVersions.normalize(version));
    }

    /**
     * The canonical spelling of a captured item id: a renamed item maps back to
     * its old id; any other id is kept as captured.
     */
    public static String canonical(final String id) {
        // Null and non-"minecraft:" ids pass through unchanged.
        if (id == null || !id.startsWith("minecraft:")) return id;
        // FIRST_NAME_OF is keyed by the new id, so if "b" was renamed from "a", both "minecraft:a"
        // and "minecraft:b" become "minecraft:a".
        final String first = FIRST_NAME_OF.get(id.substring("minecraft:".length()));
        return first == null ? id : "minecraft:" + first;
    }

    /** True if {@code id} is a vanilla item the bundled list knows about. */
    public static boolean isKnownItem(final String id) {
        return id != null && id.startsWith("minecraft:")
                && FIRST.containsKey(id.substring("minecraft:".length()));
    }

    /**
     * Is the item valid at the given version? Unknown ids and unknown versions
     * are not.
     */
    public static boolean availableIn(final String id, final String version) {
        final String c = canonical(id);
        // This check runs on the canonical id, so a renamed item's new spelling is looked up
        // through its old id's entry in FIRST.
        if (!isKnownItem(c)) return false;
        final int v = VERSIONS.indexOf(GameVersions.normalize(version));
        if (v < 0) return false;
        // An item first added at index 3 is available at index 3 and every later version.
        return FIRST.get(c.substring("minecraft:".length())) <= v;
    }

    /**
     * The spelling a vanilla id has at the given version: at or after a rename
     * the new id, before it the canonical id. Ids without a rename are returned
     * canonicalized.
     */
    public static String nameIn(final String id, final String version) {
        final String c = canonical(id);
        if (c == null || !c.startsWith("minecraft:")) return c;
        final Object[] r = RENAME.get(c.substring("minecraft:".length()));
        if (r == null) return c;
        final int v = VERSIONS.indexOf(GameVersions.normalize(version));
        // An unknown version indexes as -1 and so keeps the canonical id whenever the rename start
        // is a listed version.
        return v >= (Integer) r[0] ? "minecraft:" + r[1] : c;
    }

    /** The version name this vanilla item id starts at, or null when unknown. */
    public static String firstVersion(final String id) {
        final String c = canonical(id);
        if (!isKnownItem(c)) return null;
        return VERSIONS.get(FIRST.get(c.substring("minecraft:".length())));
    }

}
