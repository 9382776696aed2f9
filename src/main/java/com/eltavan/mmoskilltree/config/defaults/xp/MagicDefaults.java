package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MagicDefaults {

    private MagicDefaults() {}

    /**
     * Spellbook entries go in after wand entries and win on an equal key; the short names below
     * override both.
     */
    public static Map<String, Long> getDefaults() {
        // A fresh map per call; each later putAll or put replaces an equal key from an earlier
        // step.
        Map<String, Long> m = new ConcurrentHashMap<>();

        m.putAll(WandDefaults.getDefaults());
        m.putAll(SpellbookDefaults.getDefaults());

        m.put("Spellbook", 8L);
        m.put("Grimoire", 8L);
        m.put("Wand", 4L);
        m.put("Magic", 4L);

        return m;
    }
}
