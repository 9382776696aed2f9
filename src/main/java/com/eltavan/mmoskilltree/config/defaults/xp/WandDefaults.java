/*
 * Builds a fresh map from wand item name to default XP, ranging from 5 for Weapon_Wand_Wood_Rotten
 * to 25 for Weapon_Wand_Stoneskin, new on every call.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WandDefaults {

    private WandDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();

        m.put("Weapon_Wand_Wood", 6L);
        m.put("Weapon_Wand_Wood_Rotten", 5L);
        m.put("Weapon_Wand_Tribal", 8L);
        m.put("Weapon_Wand_Root", 12L);
        m.put("Weapon_Wand_Stoneskin", 25L);
        return m;
    }
}
