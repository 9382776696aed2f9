/*
 * Builds a new map from bomb and grenade item IDs to XP values from 8 to 30. ArtilleryDefaults
 * merges it first, so GunDefaults and its own puts can replace these entries.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BombDefaults {

    private BombDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();

        // Same value as the generic Bomb key ArtilleryDefaults adds.
        m.put("Weapon_Bomb", 10L);

        m.put("Weapon_Bomb_Popberry", 8L);
        m.put("Weapon_Bomb_Fire", 14L);
        m.put("Weapon_Bomb_Stun", 12L);
        m.put("Weapon_Bomb_Potion_Poison", 14L);
        m.put("Weapon_Bomb_Large_Fire", 28L);

        m.put("Weapon_Bomb_Continuous", 25L);

        // Matches the 30 ArtilleryDefaults gives the generic Grenade key.
        m.put("Weapon_Grenade_Frag", 30L);

        return m;
    }
}
