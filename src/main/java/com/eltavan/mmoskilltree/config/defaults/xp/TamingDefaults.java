/*
 * Builds a fresh map from taming action name to its default XP amount, creating a new
 * ConcurrentHashMap on every call.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TamingDefaults {
    private TamingDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> t = new ConcurrentHashMap<>();
        t.put("FEED", 1L);
        t.put("HARVEST", 5L);
        // Breeding pays much more than a feed/harvest tick.
        t.put("BREEDING", 25L);
        t.put("COMBAT_DAMAGE_DEALT", 1L);
        // This is the only negative value in the map.
        t.put("COMBAT_DAMAGE_TAKEN", -1L);
        t.put("CUSTOM", 0L);
        return t;
    }
}
