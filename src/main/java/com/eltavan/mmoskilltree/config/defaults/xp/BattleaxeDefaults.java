/*
 * Builds a new map from battleaxe item IDs to XP values, ranging from 3 up to 70. AxesDefaults
 * merges it after the axe table. No key here matches an axe key, so neither map overwrites the
 * other.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BattleaxeDefaults {

    private BattleaxeDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();

        // Largest value in this table at 70, above Onyxium's 60.
        m.put("WanMine_God_Slayer_Battleaxe", 70L);
        m.put("Weapon_Battleaxe_Mithril", 52L);
        m.put("Weapon_Battleaxe_Onyxium", 60L);
        m.put("Weapon_Battleaxe_Adamantite", 32L);
        m.put("Weapon_Battleaxe_Cobalt", 28L);
        m.put("Weapon_Battleaxe_Doomed", 30L);
        m.put("Weapon_Battleaxe_Thorium", 32L);

        // Plain gem battleaxes get 32, matching Adamantite and Thorium.
        m.put("Emerald_Battleaxe", 32L);
        m.put("Sapphire_Battleaxe", 32L);
        m.put("Cinder_Battleaxe", 32L);

        // Uncommon_ variants get 12, well below the 32 of the plain gem keys.
        m.put("Uncommon_Emerald_Battleaxe", 12L);
        m.put("Uncommon_Sapphire_Battleaxe", 12L);
        m.put("Uncommon_Ruby_Battleaxe", 12L);

        // Common tier, from Crude at 5 to Iron and Scythe_Void at 12.
        m.put("Weapon_Battleaxe_Iron", 12L);
        m.put("Weapon_Battleaxe_Stone_Trork", 10L);
        m.put("Weapon_Battleaxe_Copper", 7L);
        m.put("Weapon_Battleaxe_Crude", 5L);
        m.put("Weapon_Battleaxe_Scarab", 8L);
        m.put("Weapon_Battleaxe_Scythe_Void", 12L);
        m.put("Weapon_Battleaxe_Steel_Rusty", 6L);
        m.put("Weapon_Battleaxe_Tribal", 6L);
        // Smallest value in the table.
        m.put("Weapon_Battleaxe_Wood_Fence", 3L);

        return m;
    }
}
