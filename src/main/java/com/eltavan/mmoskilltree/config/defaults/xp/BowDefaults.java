/*
 * Builds a new map from ranged-weapon item IDs to XP values. It covers shortbows, longbows,
 * crossbows, one blowgun and a few single items, ranging from 4 to 60. ArcheryDefaults copies it
 * before adding its own keys. Every key is distinct, so put order does not affect the result.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BowDefaults {

    private BowDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();

        // Top shortbow tier, from Cobalt at 25 to Onyxium at 55.
        m.put("Weapon_Shortbow_Mithril", 48L);
        m.put("Weapon_Shortbow_Onyxium", 55L);
        m.put("Weapon_Shortbow_Adamantite", 30L);
        m.put("Weapon_Shortbow_Cobalt", 25L);
        m.put("Weapon_Shortbow_Doomed", 28L);
        m.put("Weapon_Shortbow_Thorium", 30L);

        // Plain gem bows all get 30.
        m.put("Emerald_Bow_A", 30L);
        m.put("Sapphire_Bow_A", 30L);
        m.put("Cinder_Bow", 30L);

        // Uncommon_ bows get 10, a third of the plain gem bows' 30.
        m.put("Uncommon_Emerald_Bow", 10L);
        m.put("Uncommon_Sapphire_Bow_A", 10L);
        m.put("Uncommon_Ruby_Bow", 10L);

        // Ordinary and special shortbows, from Crude at 4 to Vampire at 35. Bomb at 30 is the next
        // highest.
        m.put("Weapon_Shortbow_Bronze", 9L);
        m.put("Weapon_Shortbow_Iron", 10L);
        m.put("Weapon_Shortbow_Copper", 6L);
        m.put("Weapon_Shortbow_Crude", 4L);
        m.put("Weapon_Shortbow_Flame", 12L);
        m.put("Weapon_Shortbow_Frost", 12L);
        m.put("Weapon_Shortbow_Iron_Rusty", 5L);
        m.put("Weapon_Shortbow_Pull", 10L);
        m.put("Weapon_Shortbow_Ricochet", 10L);
        m.put("Weapon_Shortbow_Combat", 14L);
        m.put("Weapon_Shortbow_Vampire", 35L);
        m.put("Weapon_Shortbow_Bomb", 30L);

        // Longbows run from 4 to 30 and have no Mithril or Onyxium entry.
        m.put("Weapon_Longbow_Adamantite", 30L);
        m.put("Weapon_Longbow_Cobalt", 25L);
        m.put("Weapon_Longbow_Thorium", 30L);
        m.put("Weapon_Longbow_Copper", 6L);
        m.put("Weapon_Longbow_Crude", 4L);
        m.put("Weapon_Longbow_Iron", 10L);
        m.put("Weapon_Longbow_Flame", 12L);
        m.put("Weapon_Longbow_Frost", 12L);
        m.put("Weapon_Longbow_Poison", 12L);

        // Largest value in the table.
        m.put("Weapon_Kurabiye", 60L);

        // Crossbows span Iron at 12 to Onyxium at 55. The shared metals use the same numbers as
        // the shortbows.
        m.put("Weapon_Crossbow_Ancient_Steel", 28L);
        m.put("Weapon_Crossbow_Iron", 12L);
        m.put("Weapon_Crossbow_Cobalt", 25L);
        m.put("Weapon_Crossbow_Thorium", 30L);
        m.put("Weapon_Crossbow_Adamantite", 30L);
        m.put("Weapon_Crossbow_Mithril", 48L);
        m.put("Weapon_Crossbow_Onyxium", 55L);

        m.put("Weapon_Blowgun_Tribal", 8L);

        // Given 16, above every ordinary shortbow or longbow except the Combat, Vampire, Bomb and
        // top-metal ones.
        m.put("Debug_Bow_Two_Handed", 16L);

        return m;
    }
}
