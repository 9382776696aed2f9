/*
 * Builds the Crafting XP table: one 25-XP entry plus two keys held at zero. SkillDefaults reaches
 * it under CRAFTING.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class CraftingDefaults {

    private CraftingDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> crafting = new ConcurrentHashMap<>();

        crafting.put("", 25L);

        // Stored as explicit zeros, which SkillDefaults converts to 0.0.
        crafting.put("Ingredient_Life_Essence_100_Recipe_", 0L);
        crafting.put("Ingredient_Life_Essence_Concentrated_Recipe_", 0L);

        return crafting;
    }
}
