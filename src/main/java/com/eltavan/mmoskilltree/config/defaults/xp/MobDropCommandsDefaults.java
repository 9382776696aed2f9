package com.eltavan.mmoskilltree.config.defaults.xp;

import com.eltavan.mmoskilltree.skill.MobDropEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * Default Mob Drop Commands configurations.
 * Returns empty map by default.
 */
public class MobDropCommandsDefaults {

    /**
     * Always a fresh empty HashMap, so no mob drop commands exist unless configured elsewhere.
     */
    public static Map<String, MobDropEntry> getDefaults() {
        return new HashMap<>();
    }
}
