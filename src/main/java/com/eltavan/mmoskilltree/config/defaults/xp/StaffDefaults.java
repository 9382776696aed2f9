package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default Staff weapon XP rates.
 * Includes wizard staves and crystal staves.
 */
public final class StaffDefaults {

    private StaffDefaults() {}

    /**
     * @return Default staff XP configuration by material tier.
     */
    public static Map<String, Long> getDefaults() {
        // A fresh map per call; Onyxium at 55 is the top staff rate.
        Map<String, Long> m = new ConcurrentHashMap<>();

        // === TIER 0: Mithril and Onyxium staves ===
        m.put("Weapon_Staff_Mithril", 48L);
        m.put("Weapon_Staff_Onyxium", 55L);
        // Adamantite, Cobalt and Thorium sit under the tier-0 header but pay 25 to 30, well below
        // Mithril and Onyxium.
        m.put("Weapon_Staff_Adamantite", 30L);
        m.put("Weapon_Staff_Cobalt", 25L);
        m.put("Weapon_Staff_Thorium", 30L);
        // === CRYSTAL STAVES ===
        m.put("Weapon_Staff_Crystal_Flame", 35L);
        m.put("Weapon_Staff_Crystal_Ice", 35L);
        m.put("Weapon_Staff_Crystal_Fire_Trork", 28L);
        m.put("Weapon_Staff_Crystal_Purple", 30L);
        m.put("Weapon_Staff_Crystal_Red", 30L);
        // === OTHER STAVES ===
        m.put("Weapon_Staff_Doomed", 28L);
        m.put("Weapon_Staff_Frost", 32L);
        m.put("Weapon_Staff_Copper", 8L);
        m.put("Weapon_Staff_Iron", 10L);
        m.put("Weapon_Staff_Bronze", 9L);
        // === BASIC WIZARD STAVES ===
        m.put("Weapon_Staff_Wood", 6L);
        m.put("Weapon_Staff_Wood_Rotten", 5L);
        m.put("Weapon_Staff_Wood_Kweebec", 6L);
        m.put("Weapon_Staff_Bo_Wood", 6L);
        m.put("Weapon_Staff_Wizard", 12L);
        // === MISC ===
        m.put("Weapon_Staff_Onion", 8L);
        // This key lacks the Weapon_Staff_ prefix; lookups must use it exactly as written.
        m.put("Halloween_Broomstick", 10L);
        // === GENERIC STAFF ===
        m.put("Staff", 6L);

        return m;
    }
}
