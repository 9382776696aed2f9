package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class MaceDefaults {

    private MaceDefaults() {}

    /**
     * BluntDefaults copies this map after ClubDefaults, so these entries win on an equal key.
     */
    public static Map<String, Long> getDefaults() {
        // Built fresh on each call, so a merge into the returned map leaves these defaults
        // untouched for the next caller.
        Map<String, Long> m = new ConcurrentHashMap<>();

        m.put("Weapon_Mace_Onyxium", 55L);
        m.put("Weapon_Mace_Mithril", 48L);
        m.put("Weapon_Mace_Thorium", 30L);
        m.put("Weapon_Mace_Adamantite", 30L);
        m.put("Weapon_Mace_Cobalt", 25L);
        m.put("Weapon_Mace_Gold", 12L);
        m.put("Weapon_Mace_Silver", 12L);
        m.put("Weapon_Mace_Steel", 12L);
        m.put("Weapon_Mace_Iron", 10L);
        m.put("Weapon_Mace_Copper", 6L);

        return m;
    }
}
