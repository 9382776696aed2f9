/*
 * Builds the Archery XP table by copying every BowDefaults entry and then adding arrow, dart and
 * generic weapon-word keys. SkillDefaults reaches it under ARCHERY.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ArcheryDefaults {

    private ArcheryDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();
        // Bow entries go in first, so any key put below with the same name would replace the bow
        // value.
        m.putAll(BowDefaults.getDefaults());

        m.put("Weapon_Arrow_Iron", 3L);
        m.put("Weapon_Arrow_Crude", 2L);
        m.put("Weapon_Arrow_Clearshot", 4L);
        m.put("Weapon_Arrow_Deadeye", 5L);
        m.put("Weapon_Arrow_Trueshot", 5L);
        m.put("Weapon_Dart_Tribal", 2L);

        m.put("Crossbow", 7L);
        m.put("Shortbow", 6L);
        m.put("Longbow", 6L);
        m.put("Blowgun", 4L);
        m.put("Bow", 5L);
        m.put("Arrow", 3L);
        // Highest generic entry at 8, above Crossbow's 7.
        m.put("Projectile_", 8L);

        return m;
    }
}
