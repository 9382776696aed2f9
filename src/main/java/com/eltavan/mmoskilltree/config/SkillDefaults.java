package com.eltavan.mmoskilltree.config;

import com.eltavan.mmoskilltree.data.SkillType;
import com.eltavan.mmoskilltree.config.defaults.xp.ExcavationDefaults;
import com.eltavan.mmoskilltree.config.defaults.xp.HarvestingDefaults;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Built-in default XP values for all skill types.
 * 
 * These serve as the factory reset baseline - the defaults
 * that ship with the mod, e.g. restored by /mmoconfig reloaddefaults.
 * 
 * Keys are block ID patterns mapped to the XP they award.
 */
public final class SkillDefaults {

    private SkillDefaults() {}

    /**
     * Get default XP map for a skill type (empty for skills without defaults)
     */
    public static Map<String, Long> getDefaults(SkillType skill) {
        // Each call builds a fresh map, so callers can change the result without affecting later
        // defaults; skills without a case here get an empty, still mutable map.
        return switch (skill) {
            case MINING -> getMiningDefaults();
            case WOODCUTTING -> getWoodcuttingDefaults();
            case EXCAVATION -> getExcavationDefaults();
            case HARVESTING -> getHarvestingDefaults();
            default -> new ConcurrentHashMap<>();
        };
    }

    // ==================== MINING DEFAULTS ====================
    // Rock blocks, ores, gems, stalactites

    private static Map<String, Long> getMiningDefaults() {
        // Keys are block ID fragments: some are prefixes ending in "_" (e.g. "Ore_Iron_"), others
        // full names without it (e.g. "Ore_Iron"), so a block is covered whether or not it carries
        // a suffix.
        Map<String, Long> mining = new ConcurrentHashMap<>();
        
        // Cave rocks (3-6 XP) - common cave materials
        mining.put("Rock_Stone", 3L);
        mining.put("Rock_Calcite", 3L);
        mining.put("Rock_Sandstone", 3L);
        mining.put("Rock_Basalt", 4L);
        mining.put("Rock_Shale", 4L);
        mining.put("Rock_Quartzite", 4L);
        mining.put("Rock_Salt", 4L);
        mining.put("Rock_Slate", 5L);
        mining.put("Rock_Marble", 5L);
        mining.put("Rock_Aqua", 5L);
        mining.put("Rock_Volcanic", 6L);
        
        // Worked stone (2 XP) - crafted cobble and brick
        mining.put("_Cobble", 2L);
        mining.put("_Brick", 2L);
        
        // Chalk (3 XP)
        mining.put("Rock_Chalk_", 3L);
        
        // Other rocks - gold rock, bedrock (no XP), crystal
        mining.put("Rock_Gold_", 8L);
        // Bedrock is listed with 0 XP rather than left out, so it matches this entry instead of a
        // broader one.
        mining.put("Rock_Bedrock", 0L);
        mining.put("Rock_Crystal_", 15L);
        
        // Stalactites - separate category, easy XP
        mining.put("Rock_Stalactite_", 4L);
        
        // Metal ores - scaling by material rarity (15-150 XP)
        mining.put("Ore_Copper_", 15L);
        mining.put("Ore_Copper", 15L);
        mining.put("Ore_Iron_", 25L);
        mining.put("Ore_Iron", 25L);
        mining.put("Ore_Silver_", 35L);
        mining.put("Ore_Silver", 35L);
        mining.put("Ore_Gold_", 50L);
        mining.put("Ore_Gold", 50L);
        mining.put("Ore_Cobalt_", 65L);
        mining.put("Ore_Cobalt", 65L);
        mining.put("Ore_Mithril_", 80L);
        mining.put("Ore_Mithril", 80L);
        mining.put("Ore_Adamantite_", 100L);
        mining.put("Ore_Adamantite", 100L);
        mining.put("Ore_Thorium_", 120L);
        mining.put("Ore_Thorium", 120L);
        mining.put("Ore_Onyxium_", 150L);
        mining.put("Ore_Onyxium", 150L);
        
        // Special ores (rare - high value)
        mining.put("Ore_Prisma", 150L);
        
        // Gems/crystals (high value)
        mining.put("Rock_Gem_Diamond", 200L);
        mining.put("Rock_Gem_Emerald", 180L);
        mining.put("Rock_Gem_Ruby", 180L);
        mining.put("Rock_Gem_Sapphire", 180L);
        mining.put("Rock_Gem_Topaz", 160L);
        mining.put("Rock_Gem_Voidstone", 250L);
        mining.put("Rock_Gem_Zephyr", 220L);
        
        return mining;
    }

    // ==================== WOODCUTTING DEFAULTS ====================
    // Wood logs and variants

    private static Map<String, Long> getWoodcuttingDefaults() {
        Map<String, Long> woodcutting = new ConcurrentHashMap<>();
        
        // Common trees (8-10 XP)
        woodcutting.put("Wood_Oak_", 8L);
        woodcutting.put("Wood_Oak", 8L);
        woodcutting.put("Wood_Birch_", 8L);
        woodcutting.put("Wood_Birch", 8L);
        woodcutting.put("Wood_Beech_", 8L);
        woodcutting.put("Wood_Beech", 8L);
        woodcutting.put("Wood_Maple_", 10L);
        woodcutting.put("Wood_Maple", 10L);
        woodcutting.put("Wood_Aspen_", 10L);
        woodcutting.put("Wood_Aspen", 10L);
        
        // Intermediate trees (12-14 XP)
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
        
        // Tropical/special trees (10-18 XP)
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
        woodcutting.put("Wood_Bamboo_", 10L);
        woodcutting.put("Wood_Bamboo", 10L);
        
        // Rare/magical trees (20-50 XP)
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
        
        // Logs (burnt/dry) - common, low value
        woodcutting.put("Wood_Burnt_", 6L);
        woodcutting.put("Wood_Burnt", 6L);
        woodcutting.put("Wood_Dry_", 6L);
        woodcutting.put("Wood_Dry", 6L);
        
        // Planks - crafted wood, low value
        woodcutting.put("Wood_Blackwood_Planks", 4L);
        woodcutting.put("Wood_Darkwood_Planks", 4L);
        woodcutting.put("Wood_Deadwood_Planks", 3L);
        // Generic catch-all for any remaining plank type; the named plank entries above it only
        // give different XP when a more specific key is preferred during lookup.
        woodcutting.put("_Planks", 3L);  // Generic catch-all
        
        // Generic fallbacks
        woodcutting.put("Wood_", 10L);
        
        // Sticks - basic crafted item, very low XP
        woodcutting.put("Wood_Sticks", 2L);  // Root Sticks
        woodcutting.put("Ingredient_Stick", 2L);  // Regular Sticks
        
        return woodcutting;
    }

    // ==================== EXCAVATION DEFAULTS ====================
    // Terrain blocks excluding clay variants

    private static Map<String, Long> getExcavationDefaults() {
        return ExcavationDefaults.getDefaults();
    }


    // ==================== HARVESTING DEFAULTS ====================
    // Plants, crops, and foliage

    private static Map<String, Long> getHarvestingDefaults() {
        return HarvestingDefaults.getDefaults();
    }
}
