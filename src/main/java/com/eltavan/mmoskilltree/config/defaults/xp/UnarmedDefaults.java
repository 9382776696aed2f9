package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default Unarmed combat XP rates.
 */
public final class UnarmedDefaults {

    private UnarmedDefaults() {}

    /**
     * @return Default unarmed XP configuration.
     */
    public static Map<String, Long> getDefaults() {
        // A fresh map per call; all three aliases pay the same 8.
        Map<String, Long> unarmed = new ConcurrentHashMap<>();

        // === UNARMED / FIST COMBAT ===
        unarmed.put("Unarmed", 8L);
        unarmed.put("Fist", 8L);
        unarmed.put("Punch", 8L);

        return unarmed;
    }
}
