/*
 * Builds the default harvesting XP table, which maps plant block ids and name fragments to XP.
 * Keys nest from specific to generic: a crop id can contain a crop key, "Plant_Crop_" and
 * "Plant_", each with its own value. A new map is returned on each call.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HarvestingDefaults {

    private HarvestingDefaults() {}

    public static Map<String, Long> getDefaults() {
        // A new ConcurrentHashMap per call, so a caller owns its copy; null keys or values would
        // throw.
        Map<String, Long> harvesting = new ConcurrentHashMap<>();
        
        // Weeds and ground plants (2 XP)
        harvesting.put("Plant_Grass_", 2L);
        // Fern has no trailing underscore, unlike the grass key above it.
        harvesting.put("Plant_Fern", 2L);
        
        // Bushes and shrubs (3-15 XP)
        harvesting.put("Plant_Bush_", 3L);
        // "Plant_Bush_Green" also contains "Plant_Bush_" (3) and "Plant_" (2), so an id with it
        // matches three keys.
        harvesting.put("Plant_Bush_Green", 3L);
        harvesting.put("Plant_Bush_Lush", 4L);
        harvesting.put("Plant_Bush_Jungle", 5L);
        harvesting.put("Plant_Bush_Crystal", 15L);
        harvesting.put("Plant_Bush_Wet", 6L);
        harvesting.put("Plant_Bush_Winter", 7L);
        harvesting.put("Plant_Bush_Arid", 5L);
        harvesting.put("Plant_Bush_Dead", 3L);
        harvesting.put("Plant_Bush_Bramble", 5L);
        // A different key from "Plant_Bush_Bramble" (5); this one gives 4.
        harvesting.put("Plant_Bramble_", 4L);
        
        // Flowers (8-12 XP)
        harvesting.put("Plant_Flower_Common_", 8L);
        // "Plant_Flower_Common_" gives 8, below the generic "Plant_Flower_" at 10, so the specific
        // key is not always the higher value.
        harvesting.put("Plant_Flower_Tail_", 12L);
        harvesting.put("Plant_Flower_", 10L);
        
        // Mushrooms (12 XP), generic crops and eternal blocks
        harvesting.put("Plant_Crop_Mushroom_", 12L);
        // Distinct from "Plant_Crop_Mushroom_", which does not contain this string; both give 12.
        harvesting.put("Plant_Mushroom_", 12L);
        // Generic crop value, contained in every "Plant_Crop_" key below.
        harvesting.put("Plant_Crop_", 8L);
        // The only key that does not begin with "Plant_", and at 40 it ties for the highest value
        // in the map.
        harvesting.put("_Block_Eternal", 40L);
        
        // Crops
        // Common vegetables: 15-25 XP
        harvesting.put("Plant_Crop_Wheat_", 15L);
        // For an id such as "Plant_Crop_Corn_Stage1", three keys apply: 20, 8 from "Plant_Crop_"
        // and 2 from "Plant_".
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
        // At 14, lower than the other vegetables in its group.
        harvesting.put("Plant_Crop_Aubergine_", 14L);
        
        // Grains: 10-12 XP
        harvesting.put("Plant_Crop_Rice_", 12L);
        harvesting.put("Plant_Crop_Cotton_", 10L);
        
        // Fruit and berry crops: 5-16 XP
        harvesting.put("Plant_Crop_Apple_", 16L);
        // Berry crops give only 5, while "Plant_Fruit_Berry_" gives 15.
        harvesting.put("Plant_Crop_Berry_", 5L);

        // Fruits (15-40 XP)
        harvesting.put("Plant_Fruit_Apple", 20L);
        harvesting.put("Plant_Fruit_Mango", 25L);
        harvesting.put("Plant_Fruit_Coconut", 22L);
        harvesting.put("Plant_Fruit_Berries_", 15L);
        // Both spellings, "Berries_" and "Berry_", give 15; neither string contains the other.
        harvesting.put("Plant_Fruit_Berry_", 15L);
        harvesting.put("Plant_Fruit_Azure", 30L);
        harvesting.put("Plant_Fruit_Pinkberry", 30L);
        harvesting.put("Plant_Fruit_Spiral", 35L);
        harvesting.put("Plant_Fruit_Windwillow", 40L);
        harvesting.put("Plant_Fruit_Poison", 20L);
        // Generic fruit value; named fruits range from 15 to 40 around it.
        harvesting.put("Plant_Fruit_", 20L);
        
        // Coral/marine (8-12 XP)
        harvesting.put("Plant_Coral_Block_", 8L);
        harvesting.put("Plant_Coral_Bush_", 10L);
        harvesting.put("Plant_Coral_Model_", 12L);
        // The generic coral value equals "Plant_Coral_Block_", so block corals gain nothing from
        // their own key.
        harvesting.put("Plant_Coral_", 8L);
        
        // Vines and hanging (3 XP)
        harvesting.put("Plant_Vine_", 3L);
        // Vines and hanging plants are underscored keys that share a value of 3.
        harvesting.put("Plant_Hanging_", 3L);
        
        // Reeds and stalks (4-6 XP)
        harvesting.put("Plant_Reed_", 4L);
        harvesting.put("Plant_Cattail_", 4L);
        // Cactus gives 6, the highest of the reed and stalk group.
        harvesting.put("Plant_Cactus_", 6L);
        
        // Seaweed/plants
        harvesting.put("Plant_Seaweed_", 5L);
        harvesting.put("Plant_Kelp_", 6L);
        // Lilypad gives 4, below seaweed (5) and kelp (6).
        harvesting.put("Plant_Lilypad_", 4L);
        
        // Generic fallback
        harvesting.put("Plant_", 2L);
        
        // Any id containing "Plant_" contains at least the generic key, worth 2.
        return harvesting;
    }
}
