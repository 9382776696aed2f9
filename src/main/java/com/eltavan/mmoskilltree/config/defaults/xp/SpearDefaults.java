package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default Spear weapon XP rates.
 */
public final class SpearDefaults {

    private SpearDefaults() {}

    /**
     * @return Default spear XP configuration by material tier.
     */
    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();

        // === TIER 0: Incandescent and Mithril spears ===
        m.put("Weapon_Spear_Double_Incandescent", 60L);
        m.put("Weapon_Spear_Mithril", 45L);
        m.put("Weapon_Spear_Onyxium", 50L);

        // === TIER 1: Adamantite and Cobalt spears ===
        m.put("Weapon_Spear_Adamantite", 26L);
        m.put("Weapon_Spear_Adamantite_Saurian", 30L);
        m.put("Weapon_Spear_Cobalt", 22L);

        // === TIER 2: Thorium and Bone spears ===
        m.put("Weapon_Spear_Thorium", 26L);
        m.put("Weapon_Spear_Bone", 20L);

        // === TIER 3: Iron and Bronze spears ===
        m.put("Weapon_Spear_Iron", 8L);
        m.put("Weapon_Spear_Bronze", 8L);
        // === TIER 4: Scrap and Leaf spears ===
        m.put("Weapon_Spear_Scrap", 7L);
        m.put("Weapon_Spear_Leaf", 8L);
        // === TIER 5: Copper and Tribal spears ===
        m.put("Weapon_Spear_Stone_Trork", 8L);
        // Tier 5 mixes values from 5 to 8, and Stone_Trork at 8 out-pays the tier-4 Scrap spear.
        m.put("Weapon_Spear_Copper", 6L);
        m.put("Weapon_Spear_Crude", 5L);
        m.put("Weapon_Spear_Tribal", 6L);
        // === UNCOMMON TIER ===
        m.put("Weapon_Spear_Fishbone", 10L);
        return m;
    }
}
