package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default Mining XP rates.
 */
public final class MiningDefaults {

    private MiningDefaults() {}

    /**
     * @return Default mining XP configuration including block type and legacy ore mappings.
     */
    public static Map<String, Long> getDefaults() {
        // Returns a new mutable ConcurrentHashMap on each call, so callers may edit their copy
        // without touching later calls' defaults.
        Map<String, Long> mining = new ConcurrentHashMap<>();

        // === ROCK TYPE BASE VALUES ===

        // Stone Rocks - Low tier
        mining.put("Rock_Stone", 3L);
        mining.put("Rock_Calcite", 3L);
        mining.put("Rock_Sandstone", 3L);

        // Basalt Rocks - Mid tier
        mining.put("Rock_Basalt", 4L);
        mining.put("Rock_Shale", 4L);
        mining.put("Rock_Quartzite", 4L);
        mining.put("Rock_Salt", 4L);

        // Volcanic Rocks - High tier
        mining.put("Rock_Slate", 5L);
        mining.put("Rock_Marble", 5L);
        mining.put("Rock_Aqua", 5L);
        // These cracked-ore keys carry -1 rather than a positive rate; keep them distinct from 0,
        // which Rock_Bedrock uses.
        mining.put("Ore_Thorium_Mud_Cracked", -1L);
        mining.put("Ore_Cobalt_Slate_Cracked", -1L);
        mining.put("Ore_Adamantite_Magma_Cracked", -1L);
        mining.put("Ore_Iron_Basalt_Cracked", -1L);
        mining.put("Rock_Volcanic", 6L);

        // === LEGACY ROCK FAMILY FALLBACKS ===
        mining.put("_Cobble", 2L);
        mining.put("_Brick", 2L);
        mining.put("Rock_Chalk_", 3L);
        mining.put("Rock_Gold_", 8L);
        mining.put("Rock_Bedrock", 0L);
        mining.put("Rock_Crystal_", 15L);
        mining.put("Rock_Stalactite_", 4L);
        mining.put("Rock_Magma_Cooled", 5L);
        mining.put("Rock_Lime", 4L);
        mining.put("Rock_Ice", 4L);

        // === STANDALONE ROCK BLOCKS ===
        mining.put("Rubble_Stone", 3L);
        // Rock_Chalk sits beside the Rock_Chalk_ fallback; both pay 3, so changing one without the
        // other makes the exact and fragment entries disagree.
        mining.put("Rock_Chalk", 3L);

        // === ORE BLOCKS (Legacy patterns) ===

        // Tier 1: Copper
        mining.put("Ore_Copper_", 15L);
        mining.put("Ore_Copper", 15L);

        // Tier 2: Iron
        mining.put("Ore_Iron_", 25L);
        mining.put("Ore_Iron", 25L);

        // Tier 3: Silver
        mining.put("Ore_Silver_", 35L);
        mining.put("Ore_Silver", 35L);

        // Tier 4: Gold
        mining.put("Ore_Gold_", 50L);
        mining.put("Ore_Gold", 50L);

        // Tier 5: Cobalt and Mithril
        mining.put("Ore_Cobalt_", 65L);
        mining.put("Ore_Cobalt", 65L);
        mining.put("Ore_Mithril_", 80L);
        mining.put("Ore_Mithril", 80L);

        // Tier 6: Adamantite
        mining.put("Ore_Adamantite_", 100L);
        mining.put("Ore_Adamantite", 100L);

        // Tier 7: Thorium
        mining.put("Ore_Thorium_", 120L);
        mining.put("Ore_Thorium", 120L);

        // Tier 8: Onyxium and Prisma
        mining.put("Ore_Onyxium_", 150L);
        mining.put("Ore_Onyxium", 150L);
        // Ore_Prisma has only the bare key, with no Ore_Prisma_ companion.
        mining.put("Ore_Prisma", 150L);

        // === GEM BLOCKS ===
        mining.put("Rock_Gem_Diamond", 200L);
        mining.put("Rock_Gem_Emerald", 180L);
        mining.put("Rock_Gem_Ruby", 180L);
        mining.put("Rock_Gem_Sapphire", 180L);
        mining.put("Rock_Gem_Topaz", 160L);
        mining.put("Rock_Gem_Voidstone", 250L);
        mining.put("Rock_Gem_Zephyr", 220L);

        return mining;
    }
}
