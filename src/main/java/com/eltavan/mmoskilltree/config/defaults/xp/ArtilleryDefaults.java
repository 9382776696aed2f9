/*
 * Builds the Artillery XP table by merging BombDefaults, then GunDefaults, then a few generic and
 * tag keys on top.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ArtilleryDefaults {

    private ArtilleryDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();
        m.putAll(BombDefaults.getDefaults());
        // Merged after the bombs, so on a shared key the gun value wins, and the puts below win
        // over both.
        m.putAll(GunDefaults.getDefaults());

        m.put("Bomb", 10L);
        m.put("Gun", 25L);
        m.put("Grenade", 30L);

        // Tag-based KweebecNightmare entries.
        m.put("tag:KweebecNightmare_Moonbloom", 12L);
        m.put("tag:KweebecNightmare_Gustbloom", 12L);
        m.put("tag:KweebecNightmare_Emberbloom", 12L);

        return m;
    }
}
