/*
 * Checks ItemVersions against fixed ids and version strings: the first version an item exists in,
 * that unknown ids are refused, and how a renamed id maps to one canonical name and back to the
 * name a given version uses.
 */
package io.github.torravan.economiesmod.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ItemVersionsTest {

    @Test
    void anItemExistsFromItsFirstVersionOn() {
        assertTrue(ItemVersions.availableIn("minecraft:stone", GameVersions.LEGACY));
        assertFalse(ItemVersions.availableIn("minecraft:amethyst_shard", "1.16.5"));
        assertTrue(ItemVersions.availableIn("minecraft:amethyst_shard", "1.17"));
        assertTrue(ItemVersions.availableIn("minecraft:amethyst_shard", "1.21.11"));
        assertEquals("1.17", ItemVersions.firstVersion("minecraft:amethyst_shard"));
        // Version 9.9 is refused even for stone, which exists in the legacy version.
        assertFalse(ItemVersions.availableIn("minecraft:stone", "9.9"));
        assertFalse(ItemVersions.availableIn("minecraft:no_such_item", "1.21.11"));
    }

    @Test
    void renamesAreFollowedBothWays() {
        assertEquals("minecraft:grass", ItemVersions.canonical("minecraft:short_grass"));
        assertEquals("minecraft:short_grass", ItemVersions.nameIn("minecraft:grass", "1.20.3"));
        // Asking for the newer id at an older version gives the older id, so nameIn maps both
        // ways.
        assertEquals("minecraft:grass", ItemVersions.nameIn("minecraft:short_grass", "1.20.2"));
        assertEquals("minecraft:iron_chain", ItemVersions.nameIn("minecraft:chain", "1.21.9"));
        assertTrue(ItemVersions.availableIn("minecraft:turtle_scute", "1.16.5"));
        assertEquals("minecraft:archer_pottery_sherd", ItemVersions.nameIn("minecraft:pottery_shard_archer", "1.20"));
        assertFalse(ItemVersions.availableIn("minecraft:archer_pottery_sherd", "1.19.3"));
    }
}
