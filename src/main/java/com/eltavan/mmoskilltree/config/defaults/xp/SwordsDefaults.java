package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default Swords category XP rates.
 * This is the generic Swords category containing both Longswords and Standard swords.
 */
public final class SwordsDefaults {

    private SwordsDefaults() {}

    /**
     * @return Default Swords category XP configuration.
     */
    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();

        // Include all longsword and sword rates
        m.putAll(LongswordDefaults.getDefaults());
        m.putAll(SwordDefaults.getDefaults());

        // === SWORDS CATEGORY FALLBACKS ===
        m.put("Longsword", 8L);
        m.put("Greatsword", 8L);
        m.put("Sword", 4L);
        m.put("Physical", 4L);

        return m;
    }
}
