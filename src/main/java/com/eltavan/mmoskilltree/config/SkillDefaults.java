package com.eltavan.mmoskilltree.config;

import com.eltavan.mmoskilltree.data.SkillType;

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
        Map<String, Long> excavation = new ConcurrentHashMap<>();

        // Core terrain blocks (3-5 XP)
        excavation.put("Soil_Dirt", 3L);
        excavation.put("Soil_Dirt_", 3L);

        excavation.put("Soil_Grass", 4L);
        excavation.put("Soil_Grass_", 4L);

        excavation.put("Soil_Sand", 3L);
        excavation.put("Soil_Sand_", 3L);

        // Full "Soil_Mud" awards 5 XP but the "Soil_Mud_" prefix awards 4, unlike the other soils,
        // whose two forms award equal XP.
        excavation.put("Soil_Mud", 5L);
        excavation.put("Soil_Mud_", 4L);

        excavation.put("Soil_Gravel", 4L);

        // Surface materials
        excavation.put("Soil_Snow", 3L);
        excavation.put("Soil_Snow_", 3L);

        excavation.put("Soil_Ash", 4L);

        excavation.put("Soil_Hive", 6L);
        excavation.put("Soil_Hive_", 6L);

        excavation.put("Soil_Leaves", 3L);
        excavation.put("Soil_Needles", 3L);

        // Organic growth
        excavation.put("Soil_Roots_", 5L);
        excavation.put("Soil_Seaweed_", 4L);

        // Tilled/worked soil (lower value)
        excavation.put("Soil_Dirt_Tilled", 2L);

        // Paths / pathways
        excavation.put("Soil_Pathway", 2L);
        excavation.put("Soil_Pathway_", 2L);

        // Generic fallback for unknown soil variants
        excavation.put("Soil_", 3L);

        return excavation;
    }


    // ==================== HARVESTING DEFAULTS ====================
    // Plants, crops, and foliage

    private static Map<String, Long> getHarvestingDefaults() {
        Map<String, Long> harvesting = new ConcurrentHashMap<>();
        
        // Weeds and ground plants (2 XP)
        harvesting.put("Plant_Grass_", 2L);
        harvesting.put("Plant_Fern", 2L);
        
        // Bushes and shrubs (3-15 XP)
        harvesting.put("Plant_Bush_", 3L);
        // Nested prefixes: "Plant_Bush_Crystal" (15) also starts with "Plant_Bush_" (3) and
        // "Plant_" (2), so the XP awarded depends on the specific key being chosen first.
        harvesting.put("Plant_Bush_Green", 3L);
        harvesting.put("Plant_Bush_Lush", 4L);
        harvesting.put("Plant_Bush_Jungle", 5L);
        harvesting.put("Plant_Bush_Crystal", 15L);
        harvesting.put("Plant_Bush_Wet", 6L);
        harvesting.put("Plant_Bush_Winter", 7L);
        harvesting.put("Plant_Bush_Arid", 5L);
        harvesting.put("Plant_Bush_Dead", 3L);
        harvesting.put("Plant_Bush_Bramble", 5L);
        harvesting.put("Plant_Bramble_", 4L);
        
        // Flowers (8-12 XP)
        harvesting.put("Plant_Flower_Common_", 8L);
        harvesting.put("Plant_Flower_Tail_", 12L);
        harvesting.put("Plant_Flower_", 10L);
        
        // Mushrooms (12 XP), generic crops and eternal blocks
        harvesting.put("Plant_Crop_Mushroom_", 12L);
        harvesting.put("Plant_Mushroom_", 12L);
        harvesting.put("Plant_Crop_", 8L);
        // A leading "_" matches an eternal block of any plant, at 40 XP.
        harvesting.put("_Block_Eternal", 40L);
        
        // Crops
        // Common vegetables: 15-25 XP
        harvesting.put("Plant_Crop_Wheat_", 15L);
        harvesting.put("Plant_Crop_Corn_", 20L);
        harvesting.put("Plant_Crop_Carrot_", 20L);
        harvesting.put("Plant_Crop_Potato_", 25L);
        harvesting.put("Plant_Crop_Tomato_", 25L);
        harvesting.put("Plant_Crop_Lettuce_", 20L);
        
        // Uncommon vegetables: 14-30 XP
        harvesting.put("Plant_Crop_Onion_", 30L);
        harvesting.put("Plant_Crop_Turnip_", 30L);
        harvesting.put("Plant_Crop_Pumpkin_", 25L);
        harvesting.put("Plant_Crop_Cauliflower_", 30L);
        harvesting.put("Plant_Crop_Chilli_", 25L);
        harvesting.put("Plant_Crop_Aubergine_", 14L);
        
        // Grains: 10-12 XP
        harvesting.put("Plant_Crop_Rice_", 12L);
        harvesting.put("Plant_Crop_Cotton_", 10L);
        
        // Fruit and berry crops: 5-16 XP
        harvesting.put("Plant_Crop_Apple_", 16L);
        harvesting.put("Plant_Crop_Berry_", 5L);

        // Fruits (15-40 XP)
        harvesting.put("Plant_Fruit_Apple", 20L);
        harvesting.put("Plant_Fruit_Mango", 25L);
        harvesting.put("Plant_Fruit_Coconut", 22L);
        harvesting.put("Plant_Fruit_Berries_", 15L);
        harvesting.put("Plant_Fruit_Berry_", 15L);
        harvesting.put("Plant_Fruit_Azure", 30L);
        harvesting.put("Plant_Fruit_Pinkberry", 30L);
        harvesting.put("Plant_Fruit_Spiral", 35L);
        harvesting.put("Plant_Fruit_Windwillow", 40L);
        harvesting.put("Plant_Fruit_Poison", 20L);
        // Fallback for fruit not listed above, set to 20 XP, the same as the Apple and Poison
        // entries.
        harvesting.put("Plant_Fruit_", 20L);
        
        // Coral/marine (8-12 XP)
        harvesting.put("Plant_Coral_Block_", 8L);
        harvesting.put("Plant_Coral_Bush_", 10L);
        harvesting.put("Plant_Coral_Model_", 12L);
        // Coral fallback at 8 XP, the same as "Plant_Coral_Block_", so only the bush and model
        // forms rise above it.
        harvesting.put("Plant_Coral_", 8L);
        
        // Vines and hanging (3 XP)
        harvesting.put("Plant_Vine_", 3L);
        harvesting.put("Plant_Hanging_", 3L);
        
        // Reeds and stalks (4-6 XP)
        harvesting.put("Plant_Reed_", 4L);
        harvesting.put("Plant_Cattail_", 4L);
        harvesting.put("Plant_Cactus_", 6L);
        
        // Seaweed/plants
        harvesting.put("Plant_Seaweed_", 5L);
        harvesting.put("Plant_Kelp_", 6L);
        harvesting.put("Plant_Lilypad_", 4L);
        
        // Generic fallback
        harvesting.put("Plant_", 2L);
        
        return harvesting;
    }
}
