/*
 * Builds a new map from axe item IDs to XP values, with top-tier metals at 25 to 55 and common
 * ones at 5 to 9. AxesDefaults copies it into its own table. All keys are distinct, so put order
 * does not change the result.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AxeDefaults {

    private AxeDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();

        // Highest block: Onyxium at 55 is the largest value, Cobalt at 25 the smallest.
        m.put("Weapon_Axe_Mithril", 48L);
        m.put("Weapon_Axe_Onyxium", 55L);
        m.put("Weapon_Axe_Adamantite", 30L);
        m.put("Weapon_Axe_Cobalt", 25L);
        m.put("Weapon_Axe_Thorium", 30L);
        m.put("Weapon_Axe_Bone", 22L);

        m.put("Weapon_Axe_Doomed", 28L);
        m.put("Emerald_Cleaver", 30L);
        m.put("Sapphire_Cleaver", 30L);
        m.put("Cinder_Cleaver", 30L);

        // Uncommon_ cleavers get 9, well below the 30 given to the plain cleaver keys above.
        m.put("Uncommon_Emerald_Cleaver", 9L);
        m.put("Uncommon_Sapphire_Cleaver", 9L);
        m.put("Uncommon_Ruby_Cleaver", 9L);

        // Lowest block, ranging from Crude at 5 to Iron and Stone_Trork at 9.
        m.put("Weapon_Axe_Iron", 9L);
        m.put("Weapon_Axe_Stone_Trork", 9L);
        m.put("Weapon_Axe_Copper", 6L);
        m.put("Weapon_Axe_Crude", 5L);
        m.put("Weapon_Axe_Tribal", 6L);
        m.put("Weapon_Axe_Iron_Rusty", 7L);

        return m;
    }
}
