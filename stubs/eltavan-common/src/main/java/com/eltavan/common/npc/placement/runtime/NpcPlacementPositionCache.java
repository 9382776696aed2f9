// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.runtime;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** The last known position of each placed NPC, by world, placement and anchor (readable off the world thread). */
public final class NpcPlacementPositionCache {

    /** A cached position. */
    public record Entry(double x, double y, double z) {}

    private static final Map<String, Entry> POSITIONS = new ConcurrentHashMap<>();

    private NpcPlacementPositionCache() {}

    @Nullable
    public static Entry get(@Nonnull String worldName, @Nonnull String placementId, @Nonnull String anchorKey) {
        return POSITIONS.get(key(worldName, placementId, anchorKey));
    }

    public static void put(@Nonnull String worldName, @Nonnull String placementId, @Nonnull String anchorKey,
                           double x, double y, double z) {
        POSITIONS.put(key(worldName, placementId, anchorKey), new Entry(x, y, z));
    }

    public static void remove(@Nonnull String worldName, @Nonnull String placementId, @Nonnull String anchorKey) {
        POSITIONS.remove(key(worldName, placementId, anchorKey));
    }

    private static String key(String worldName, String placementId, String anchorKey) {
        return worldName.toLowerCase(Locale.ROOT) + "|" + placementId.toLowerCase(Locale.ROOT) + "|" + anchorKey;
    }
}
