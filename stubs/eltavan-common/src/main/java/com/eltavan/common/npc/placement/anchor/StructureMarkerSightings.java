// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.anchor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The structure markers each world has shown as its chunks loaded: marker id, position, the block instance that
 * carries it, its roles and how often it was seen. The most recently seen come first.
 */
public final class StructureMarkerSightings {

    /** One marker, as last seen. */
    public record Sighting(@Nonnull String markerId, int x, int y, int z, @Nonnull String instanceId,
                           @Nonnull List<String> roles, int count, long lastSeenMs) {}

    private static final StructureMarkerSightings INSTANCE = new StructureMarkerSightings();

    private final Map<String, Map<String, Sighting>> byWorld = new LinkedHashMap<>();

    private StructureMarkerSightings() {}

    @Nonnull
    public static StructureMarkerSightings getInstance() {
        return INSTANCE;
    }

    /** Records a marker seen in a world (a marker block instance seen again adds to its count). */
    public synchronized void record(@Nonnull String worldName, @Nonnull String markerId, int x, int y, int z,
                                    @Nonnull String instanceId, @Nonnull List<String> roles) {
        Map<String, Sighting> world = byWorld.computeIfAbsent(worldName.toLowerCase(Locale.ROOT), k -> new LinkedHashMap<>());
        Sighting old = world.get(instanceId);
        world.put(instanceId, new Sighting(markerId, x, y, z, instanceId, List.copyOf(roles),
                old == null ? 1 : old.count() + 1, System.currentTimeMillis()));
    }

    @Nonnull
    public synchronized List<Sighting> listForWorld(@Nonnull String worldName) {
        Map<String, Sighting> world = byWorld.get(worldName.toLowerCase(Locale.ROOT));
        if (world == null) return List.of();
        List<Sighting> out = new ArrayList<>(world.values());
        out.sort(Comparator.comparingLong(Sighting::lastSeenMs).reversed());
        return out;
    }
}
