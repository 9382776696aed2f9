/*
 * Builds the default excavation XP table, mapping soil block ids and name fragments to XP. Many
 * names appear twice, once bare and once with a trailing underscore, and the generic "Soil_" key
 * overlaps all of them.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ExcavationDefaults {

    private ExcavationDefaults() {}

    public static Map<String, Long> getDefaults() {
        // A new map on each call, so callers can change their copy without affecting later calls.
        Map<String, Long> excavation = new ConcurrentHashMap<>();

        // Core terrain blocks (3-5 XP)
        excavation.put("Soil_Dirt", 3L);
        // The bare and underscored spellings are separate keys, each with its own value.
        excavation.put("Soil_Dirt_", 3L);

        excavation.put("Soil_Grass", 4L);
        excavation.put("Soil_Grass_", 4L);

        excavation.put("Soil_Sand", 3L);
        excavation.put("Soil_Sand_", 3L);

        excavation.put("Soil_Mud", 5L);
        // Unlike the other pairs, the two spellings differ here: "Soil_Mud" gives 5 but
        // "Soil_Mud_" gives 4.
        excavation.put("Soil_Mud_", 4L);

        // Gravel has only the bare key, with no underscored variant.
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
        // Roots and seaweed exist only in underscored form.
        excavation.put("Soil_Seaweed_", 4L);

        // Tilled/worked soil (lower value)
        excavation.put("Soil_Dirt_Tilled", 2L);

        // Paths / pathways
        excavation.put("Soil_Pathway", 2L);
        // Editing "Soil_Pathway" leaves "Soil_Pathway_" at 2; the pair must be changed together.
        excavation.put("Soil_Pathway_", 2L);

        // Generic fallback for unknown soil variants
        excavation.put("Soil_", 3L);

        // The id "Soil_Dirt_Tilled" contains four keys of this map: its own (2), "Soil_Dirt_" (3),
        // "Soil_Dirt" (3) and "Soil_" (3).
        return excavation;
    }
}
