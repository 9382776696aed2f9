package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default Polearm weapon XP rates.
 */
public final class PolearmsDefaults {

    private PolearmsDefaults() {}

    /**
     * @return Default polearm XP configuration including spear mappings.
     */
    public static Map<String, Long> getDefaults() {
        // Spear rates go in first so the polearm-specific puts below replace any spear entry
        // sharing a key.
        Map<String, Long> m = new ConcurrentHashMap<>();

        // Include all spear rates
        m.putAll(SpearDefaults.getDefaults());

        // === POLEARM SPECIFIC FALLBACKS ===
        m.put("Halberd", 6L);
        m.put("Trident", 6L);
        m.put("Glaive", 6L);
        m.put("Lance", 6L);
        m.put("Pike", 5L);
        m.put("Javelin", 5L);
        // Generic fallback names pay less than the named polearm types like Halberd at 6.
        m.put("Spear", 4L);
        m.put("Polearm", 4L);

        return m;
    }
}
