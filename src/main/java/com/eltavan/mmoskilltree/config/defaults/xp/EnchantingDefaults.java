package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class EnchantingDefaults {

    private EnchantingDefaults() {}

    /**
     * Enchantment-name substrings; the longest contained pattern wins and the XP is multiplied by
     * the enchantment level.
     */
    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();

        // The value is multiplied by the enchantment level, so Fortune at level 3 gives 30 × 3 =
        // 90 XP.
        m.put("Sharpness", 20L);
        m.put("Protection", 20L);
        m.put("Efficiency", 15L);
        m.put("Fortune", 30L);
        m.put("Unbreaking", 15L);
        m.put("Looting", 30L);
        m.put("Fire", 25L);
        m.put("Frost", 25L);
        m.put("Poison", 25L);
        m.put("Lifesteal", 35L);
        m.put("Knockback", 15L);

        return m;
    }
}
