/*
 * Builds a new concurrent map from acrobatics event keys to whole-number XP amounts on each call.
 * SkillDefaults reaches it under ACROBATICS.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Default XP mappings for the Acrobatics skill.
 */
public final class AcrobaticsDefaults {

    private AcrobaticsDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> acrobatics = new ConcurrentHashMap<>();

        acrobatics.put("", 50L);
        acrobatics.put("Fall", 50L);
        acrobatics.put("Sprint", 10L);
        acrobatics.put("Swim", 15L);
        acrobatics.put("SafeLanding", 1L);
        // Largest amount in this table, three times the Fall entry.
        acrobatics.put("DangerousFallSurvived", 150L);

        return acrobatics;
    }
}
