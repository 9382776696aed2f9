/*
 * Builds a new map from club item IDs to XP values, ranging from 4 to 52. BluntDefaults merges it
 * before MaceDefaults, so a mace entry with the same key would replace one from here.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ClubDefaults {

    private ClubDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();

        // Top club tier, from Cobalt at 24 to Onyxium at 52.
        m.put("Weapon_Club_Mithril", 46L);
        m.put("Weapon_Club_Onyxium", 52L);
        m.put("Weapon_Club_Adamantite", 28L);
        m.put("Weapon_Club_Cobalt", 24L);
        m.put("Weapon_Club_Thorium", 28L);
        m.put("Weapon_Club_Doomed", 26L);

        // Common clubs from Crude at 5 to Steel_Flail_Rusty at 12, the highest of this group.
        m.put("Weapon_Club_Iron", 8L);
        m.put("Weapon_Club_Scrap", 7L);
        m.put("Weapon_Club_Stone_Trork", 8L);
        m.put("Weapon_Club_Copper", 6L);
        m.put("Weapon_Club_Crude", 5L);
        m.put("Weapon_Club_Tribal", 6L);
        m.put("Weapon_Club_Iron_Rusty", 6L);
        m.put("Weapon_Club_Steel_Flail_Rusty", 12L);

        // Zombie limb clubs are priced by variant. Plain ones give 4, Burnt and Sand 5, and Frost
        // 6, with arm and leg always equal.
        m.put("Weapon_Club_Zombie_Arm", 4L);
        m.put("Weapon_Club_Zombie_Leg", 4L);
        m.put("Weapon_Club_Zombie_Burnt_Arm", 5L);
        m.put("Weapon_Club_Zombie_Burnt_Leg", 5L);
        m.put("Weapon_Club_Zombie_Frost_Arm", 6L);
        m.put("Weapon_Club_Zombie_Frost_Leg", 6L);
        m.put("Weapon_Club_Zombie_Sand_Arm", 5L);
        m.put("Weapon_Club_Zombie_Sand_Leg", 5L);

        return m;
    }
}
