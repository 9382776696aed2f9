/*
 * Builds the default fishing XP table in a single map. It mixes fish name fragments with
 * catch-quality bonus keys, which begin with an underscore, and returns a new map on each call.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FishingDefaults {

    private FishingDefaults() {}

    /**
     * Fish-id substrings (the longest contained pattern wins) and the named catch bonuses read
     * through FishingXp.bonusValue.
     */
    public static Map<String, Long> getDefaults() {
        // A new map on each call, so a caller's edits never reach the next caller.
        Map<String, Long> m = new ConcurrentHashMap<>();

        m.put("Minnow", 5L);
        m.put("Clownfish", 8L);
        m.put("Tang", 8L);
        m.put("Bluegill", 8L);
        m.put("Catfish", 8L);
        m.put("Trout", 8L);
        m.put("Salmon", 10L);
        m.put("Pufferfish", 10L);
        m.put("Jellyfish", 12L);
        m.put("Piranha", 15L);
        m.put("Crab", 20L);
        m.put("Lobster", 25L);
        m.put("Frostgill", 35L);
        m.put("Snapjaw", 35L);
        m.put("Eel", 35L);
        m.put("Trilobite", 35L);
        m.put("Shark", 85L);
        // The shortest species key. An id such as "Fish_Salmon" contains both "Fish" and "Salmon",
        // and under the longest-match rule "Salmon" wins, giving 10.
        m.put("Fish", 6L);

        // Catch-quality bonuses of the fishing integrations.
        m.put("_AA_Good", 2L);
        // The bonuses rise with catch quality, for example Good 2, Great 5 and Perfect 10.
        m.put("_AA_Great", 5L);
        m.put("_AA_Perfect", 10L);
        m.put("_AA_NewDiscovery", 25L);
        m.put("_AA_Legendary", 50L);
        // The lowest rarity carries an explicit 0, so it is present but adds nothing.
        m.put("_Cozy_Rarity0", 0L);
        m.put("_Cozy_Rarity1", 3L);
        m.put("_Cozy_Rarity2", 8L);
        m.put("_Cozy_Rarity3", 20L);
        m.put("_Cozy_Rarity4", 50L);
        m.put("_Cozy_NewSpecies", 25L);

        // Species and bonus keys share one map, so a species key must never equal a bonus key.
        return m;
    }
}
