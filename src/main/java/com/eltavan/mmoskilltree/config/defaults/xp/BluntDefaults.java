/*
 * Builds the Blunt XP table by merging ClubDefaults, then MaceDefaults, then generic weapon words.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default XP mappings for the Blunt skill.
 */
public final class BluntDefaults {

    private BluntDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();
        m.putAll(ClubDefaults.getDefaults());
        m.putAll(MaceDefaults.getDefaults());

        // Put after both merges, so these values replace any club or mace entry with the same key.
        m.put("Hammer", 6L);
        m.put("Flail", 6L);
        m.put("Maul", 8L);
        m.put("Club", 4L);
        m.put("Mace", 4L);
        m.put("Blunt", 4L);

        return m;
    }
}
