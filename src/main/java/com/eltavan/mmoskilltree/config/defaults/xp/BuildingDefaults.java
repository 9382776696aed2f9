/*
 * Builds a new concurrent map holding one 4-XP entry. SkillDefaults reaches it under BUILDING.
 */
package com.eltavan.mmoskilltree.config.defaults.xp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class BuildingDefaults {

    private BuildingDefaults() {}

    public static Map<String, Long> getDefaults() {
        Map<String, Long> building = new ConcurrentHashMap<>();

        // The map is new and empty, so putIfAbsent always stores the value.
        building.putIfAbsent("", 4L);

        return building;
    }
}
