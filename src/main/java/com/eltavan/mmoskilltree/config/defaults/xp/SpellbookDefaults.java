package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default Spellbook weapon XP rates.
 */
public final class SpellbookDefaults {

    private SpellbookDefaults() {}

    /**
     * @return Default spellbook XP configuration by spell tier.
     */
    public static Map<String, Long> getDefaults() {
        // A fresh map per call; the three tiers climb from 14-18 to 32 to 45.
        Map<String, Long> m = new ConcurrentHashMap<>();

        // === TIER 0: Basic grimoires ===
        m.put("Weapon_Spellbook_Grimoire_Brown", 14L);
        m.put("Weapon_Spellbook_Grimoire_Purple", 18L);

        // === TIER 1: Fire and Frost spellbooks ===
        m.put("Weapon_Spellbook_Fire", 32L);
        m.put("Weapon_Spellbook_Frost", 32L);

        // === TIER 2: Demon spellbook (most powerful) ===
        m.put("Weapon_Spellbook_Demon", 45L);

        return m;
    }
}
