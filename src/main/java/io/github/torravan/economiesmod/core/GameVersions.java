package io.github.torravan.economiesmod.core;

/**
 * The user-facing capture/compatibility version (e.g. "1.16.5") and its wire
 * encoding. Only the user-set value crosses the wire, so the core imports no
 * Minecraft Registry class.
 *
 * The legacy value "1.16.5" maps to a null wire value. A null or blank value
 * resolves to that same default.
 */
public final class GameVersions {

    public static final String LEGACY = "1.16.5";

    private GameVersions() {
    }

    /** The effective version for null / blank input, falling back to the legacy default. */
    public static String normalize(final String version) {
        if (version == null) {
            return LEGACY;
        }
        // Trimming means " 1.16.5 " normalizes to LEGACY, and any other value comes back without
        // surrounding blanks.
        final String v = version.trim();
        return v.isEmpty() ? LEGACY : v;
    }

    /**
     * Encode for the wire. The 1.16.5 default travels as null (they are
     * indistinguishable on purpose); any other value travels as its string.
     */
    public static String toWire(final String version) {
        final String v = normalize(version);
        // null, "", "  " and "1.16.5" all encode as null, while " 1.17 " encodes as "1.17". A null
        // wire value therefore always reads back as the legacy default.
        return LEGACY.equals(v) ? null : v;
    }

    /** Effective-version equality. */
    public static boolean same(final String a, final String b) {
        // Compares effective versions, so same(null, "1.16.5") and same("", null) are both true.
        return normalize(a).equals(normalize(b));
    }

    /** True when the argument is neither null nor blank. */
    public static boolean isSet(final String version) {
        return version != null && !version.trim().isEmpty();
    }
}
