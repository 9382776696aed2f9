/*
 * Builds the default dagger XP table, which maps an item id or a name fragment to an XP amount;
 * each call returns a new map.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DaggersDefaults {

    /**
     * No instances: the class only offers the static getDefaults.
     */
    private DaggersDefaults() {}

    /**
     * Dagger item ids, then the generic fallbacks that catch daggers not listed by name.
     */
    public static Map<String, Long> getDefaults() {
        // A new ConcurrentHashMap on each call, so a caller may edit its copy freely.
        // ConcurrentHashMap rejects null keys and values.
        Map<String, Long> m = new ConcurrentHashMap<>();

        m.put("Weapon_Daggers_Onyxium", 55L);
        m.put("Weapon_Daggers_Mithril", 48L);
        m.put("Weapon_Daggers_Thorium", 30L);
        m.put("Weapon_Daggers_Adamantite", 30L);
        m.put("Weapon_Daggers_Cobalt", 25L);
        m.put("Weapon_Daggers_Doomed", 28L);
        m.put("Weapon_Daggers_Gold", 12L);
        m.put("Weapon_Daggers_Silver", 12L);
        m.put("Weapon_Daggers_Steel", 12L);
        m.put("Weapon_Daggers_Iron", 10L);
        m.put("Weapon_Daggers_Copper", 6L);
        m.put("Weapon_Daggers_Crude", 4L);

        // These three short keys all give 4, the same as the lowest named dagger, Crude.
        m.put("Daggers", 4L);
        m.put("Dagger", 4L);
        m.put("Knife", 4L);

        return m;
    }
}
