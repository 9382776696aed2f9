package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class GunDefaults {

    private GunDefaults() {}

    /**
     * ArtilleryDefaults copies this map after BombDefaults, so these entries win on an equal key.
     */
    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();

        m.put("Weapon_Gun", 25L);
        m.put("Weapon_Handgun", 20L);
        // Blunderbuss ids also start with "Weapon_Gun" (25). They earn 35 only if the longer key
        // is chosen first.
        m.put("Weapon_Gun_Blunderbuss", 35L);

        return m;
    }
}
