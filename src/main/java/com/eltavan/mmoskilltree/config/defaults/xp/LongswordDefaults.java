package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class LongswordDefaults {

    private LongswordDefaults() {}

    /**
     * SwordsDefaults copies this map before SwordDefaults, so a sword entry with an equal key wins.
     */
    public static Map<String, Long> getDefaults() {
        // A new map on every call, so a caller that merges into it or edits it never changes the
        // next caller's defaults.
        Map<String, Long> m = new ConcurrentHashMap<>();

        m.put("Weapon_Longsword_Onyxium", 60L);
        m.put("Weapon_Longsword_Mithril", 52L);
        m.put("Weapon_Longsword_Thorium", 34L);
        m.put("Weapon_Longsword_Adamantite", 34L);
        m.put("Weapon_Longsword_Cobalt", 28L);
        m.put("Weapon_Longsword_Flame", 40L);
        m.put("Weapon_Longsword_Iron", 12L);

        return m;
    }
}
