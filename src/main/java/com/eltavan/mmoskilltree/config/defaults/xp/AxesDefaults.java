/*
 * Builds the Axes XP table from AxeDefaults, then BattleaxeDefaults, then three generic words.
 * SkillDefaults reaches it under AXES.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AxesDefaults {

    private AxesDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();
        m.putAll(AxeDefaults.getDefaults());
        m.putAll(BattleaxeDefaults.getDefaults());

        // None of these three keys occurs in either merged map, so they add entries rather than
        // replace any.
        m.put("Battleaxe", 8L);
        m.put("Hatchet", 4L);
        m.put("Axe", 4L);

        return m;
    }
}
