/*
 * Builds the default mapping from wood-related item id strings to Woodcutting XP amounts, grouped
 * into tiers of rising value, with low-value special states, planks and sticks at the end. The
 * class holds no state, and each call to getDefaults assembles and returns a new map, so a caller
 * can edit its copy without affecting later calls.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Compiled-in default XP table for the Woodcutting skill, keyed by block id or id prefix.
 */
public final class WoodcuttingDefaults {

    /**
     * The private constructor means the class is never instantiated; it only holds the static
     * getDefaults method.
     */
    private WoodcuttingDefaults() {}

    /**
     * The returned map is a ConcurrentHashMap, so it accepts no null keys or values, and a second
     * put of the same key would keep only the last amount.
     */
    public static Map<String, Long> getDefaults() {
        Map<String, Long> woodcutting = new ConcurrentHashMap<>();

        // === Tier 1 (8 XP): Oak, Birch, Beech ===
        woodcutting.put("Wood_Oak_", 8L);
        // Most wood types are registered twice, with and without a trailing underscore, and both
        // spellings carry the same amount.
        woodcutting.put("Wood_Oak", 8L);
        woodcutting.put("Wood_Birch_", 8L);
        woodcutting.put("Wood_Birch", 8L);
        woodcutting.put("Wood_Beech_", 8L);
        woodcutting.put("Wood_Beech", 8L);

        // === Tier 2 - Mid (10 XP): Maple, Aspen ===
        woodcutting.put("Wood_Maple_", 10L);
        woodcutting.put("Wood_Maple", 10L);
        woodcutting.put("Wood_Aspen_", 10L);
        woodcutting.put("Wood_Aspen", 10L);

        // === Tier 3 (12-14 XP): Ash, Fir, Cedar, Camphor, Palm ===
        woodcutting.put("Wood_Ash_", 12L);
        woodcutting.put("Wood_Ash", 12L);
        woodcutting.put("Wood_Fir_", 12L);
        woodcutting.put("Wood_Fir", 12L);
        woodcutting.put("Wood_Cedar_", 12L);
        woodcutting.put("Wood_Cedar", 12L);
        woodcutting.put("Wood_Camphor_", 14L);
        woodcutting.put("Wood_Camphor", 14L);
        woodcutting.put("Wood_Palm_", 12L);
        woodcutting.put("Wood_Palm", 12L);

        // === Tier 3.5 - Tropical / Jungle (10-18 XP) ===
        woodcutting.put("Wood_Amber_", 15L);
        woodcutting.put("Wood_Amber", 15L);
        woodcutting.put("Wood_Banyan_", 16L);
        woodcutting.put("Wood_Banyan", 16L);
        woodcutting.put("Wood_Bottletree_", 16L);
        woodcutting.put("Wood_Bottletree", 16L);
        woodcutting.put("Wood_Fig_", 15L);
        woodcutting.put("Wood_Fig", 15L);
        woodcutting.put("Wood_Gumboab_", 18L);
        woodcutting.put("Wood_Gumboab", 18L);
        woodcutting.put("Wood_Palo_", 16L);
        woodcutting.put("Wood_Palo", 16L);
        woodcutting.put("Wood_Sallow_", 15L);
        woodcutting.put("Wood_Sallow", 15L);
        woodcutting.put("Wood_Wisteria_", 18L);
        woodcutting.put("Wood_Wisteria", 18L);
        woodcutting.put("Wood_Windwillow_", 18L);
        woodcutting.put("Wood_Windwillow", 18L);
        // Bamboo sits in the tropical group but gets 10 XP, the bottom of that group's 10-18
        // range.
        woodcutting.put("Wood_Bamboo_", 10L);
        woodcutting.put("Wood_Bamboo", 10L);

        // === Tier 4 - Special (20-28 XP) ===
        woodcutting.put("Wood_Azure_", 25L);
        woodcutting.put("Wood_Azure", 25L);
        woodcutting.put("Wood_Jungle_", 20L);
        woodcutting.put("Wood_Jungle", 20L);
        woodcutting.put("Wood_Redwood_", 22L);
        woodcutting.put("Wood_Redwood", 22L);
        woodcutting.put("Wood_Stormbark_", 28L);
        woodcutting.put("Wood_Stormbark", 28L);
        woodcutting.put("Wood_Spiral_", 25L);
        woodcutting.put("Wood_Spiral", 25L);

        // === Tier 5 (30-50 XP) ===
        woodcutting.put("Wood_Crystal_", 40L);
        woodcutting.put("Wood_Crystal", 40L);
        woodcutting.put("Wood_Ice_", 35L);
        woodcutting.put("Wood_Ice", 35L);
        woodcutting.put("Wood_Fire_", 45L);
        woodcutting.put("Wood_Fire", 45L);
        woodcutting.put("Wood_Petrified_", 50L);
        woodcutting.put("Wood_Petrified", 50L);
        woodcutting.put("Wood_Poisoned_", 30L);
        woodcutting.put("Wood_Poisoned", 30L);

        // === Special States ===
        woodcutting.put("Wood_Burnt_", 6L);
        woodcutting.put("Wood_Burnt", 6L);
        woodcutting.put("Wood_Dry_", 6L);
        woodcutting.put("Wood_Dry", 6L);

        // === Generic Prefixes ===
        woodcutting.put("Wood_Blackwood_Planks", 4L);
        woodcutting.put("Wood_Darkwood_Planks", 4L);
        woodcutting.put("Wood_Deadwood_Planks", 3L);
        // This key starts with an underscore rather than Wood_, so it is the only planks entry
        // without the Wood_ prefix.
        woodcutting.put("_Planks", 3L);
        // Wood_ alone is a leading substring of nearly every other key in this map and holds a
        // flat 10 XP.
        woodcutting.put("Wood_", 10L);

        // === Specific Woodcutting Items ===
        woodcutting.put("Wood_Torch", 0L);
        woodcutting.put("Wood_Sticks", 1L);
        woodcutting.put("Ingredient_Stick", 1L);

        return woodcutting;
    }
}
