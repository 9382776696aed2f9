package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class DefenseDefaults {

    private DefenseDefaults() {}

    /**
     * TAKE_DAMAGE keys: the attacking mob id when there is one, else the damage cause id, with
     * "Physical" as the fallback cause; native DoT ticks route on their damage school.
     */
    public static Map<String, Long> getDefaults() {
        Map<String, Long> m = new ConcurrentHashMap<>();

        m.put("Physical", 4L);
        m.put("Projectile", 5L);
        m.put("Fire", 3L);
        m.put("Poison", 3L);
        m.put("Fall", 2L);

        // Attacker keys take precedence over cause keys. A Bear hit gives 10 XP, but the same hit
        // with no known attacker falls back to its cause, such as Physical at 4.
        m.put("Skeleton", 6L);
        m.put("Zombie", 6L);
        m.put("Goblin", 6L);
        m.put("Trork", 8L);
        m.put("Spider", 6L);
        m.put("Wolf", 6L);
        m.put("Bear", 10L);
        m.put("Golem", 15L);
        m.put("Boss", 25L);

        return m;
    }
}
