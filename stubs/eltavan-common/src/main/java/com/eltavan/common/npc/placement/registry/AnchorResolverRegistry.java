// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.registry;

import com.eltavan.common.npc.placement.anchor.StructureMarkerSightings;
import com.eltavan.common.npc.placement.asset.NpcPlacementAsset;
import com.eltavan.common.registry.RegistryLedger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Turns a placement's {@code Anchor} into the spots it stands at in a world, keyed by an anchor key. Built in:
 * {@code coords} (one fixed spot, key "coords") and {@code structure} (each sighted marker that matches, keyed by
 * the marker's block instance).
 */
public final class AnchorResolverRegistry {

    /** One spot a placement stands at. */
    public record AnchorSpot(@Nonnull String anchorKey, @Nonnull Vector3d position, float yaw) {}

    /** Resolves the spots of an anchor in a world (by world name). */
    @FunctionalInterface
    public interface AnchorResolver {
        @Nonnull
        List<AnchorSpot> resolve(@Nonnull NpcPlacementAsset.Anchor anchor, @Nonnull String worldName);
    }

    private static final RegistryLedger<AnchorResolver> RESOLVERS = new RegistryLedger<>("anchor resolver");

    static {
        register("coords", "EltavanCommon", (anchor, world) -> {
            NpcPlacementAsset.Coords c = anchor.getCoords();
            return c == null ? List.of() : List.of(new AnchorSpot("coords", new Vector3d(c.x(), c.y(), c.z()), anchor.yaw()));
        });
        register("structure", "EltavanCommon", (anchor, world) -> {
            NpcPlacementAsset.Structure s = anchor.getStructure();
            if (s == null) return List.of();
            List<AnchorSpot> out = new ArrayList<>();
            for (StructureMarkerSightings.Sighting m : StructureMarkerSightings.getInstance().listForWorld(world)) {
                if (matches(s, m)) {
                    out.add(new AnchorSpot("structure:" + m.instanceId(), new Vector3d(m.x(), m.y(), m.z()), anchor.yaw()));
                }
            }
            return out;
        });
    }

    private AnchorResolverRegistry() {}

    public static void register(@Nonnull String id, @Nonnull String owner, @Nonnull AnchorResolver resolver) {
        RESOLVERS.register(owner, id, resolver);
    }

    /** Every spot any resolver finds for the anchor; a failing resolver is counted and skipped. */
    @Nonnull
    public static List<AnchorSpot> resolve(@Nonnull NpcPlacementAsset.Anchor anchor, @Nonnull String worldName) {
        List<AnchorSpot> out = new ArrayList<>();
        for (String id : RESOLVERS.info().keySet()) {
            AnchorResolver r = RESOLVERS.get(id);
            if (r == null) continue;
            try {
                out.addAll(r.resolve(anchor, worldName));
            } catch (RuntimeException e) {
                RESOLVERS.recordFailure(id, e.getMessage());
            }
        }
        return out;
    }

    @Nonnull
    public static Map<String, RegistryLedger.RegistrationInfo> info() {
        return RESOLVERS.info();
    }

    private static boolean matches(NpcPlacementAsset.Structure s, StructureMarkerSightings.Sighting m) {
        String id = m.markerId().toLowerCase(Locale.ROOT);
        if (s.getMarker() != null && !s.getMarker().isBlank()) return id.equalsIgnoreCase(s.getMarker().trim());
        if (s.getKeyContains() != null && !s.getKeyContains().isBlank()) {
            return id.contains(s.getKeyContains().trim().toLowerCase(Locale.ROOT));
        }
        if (s.getRole() != null && !s.getRole().isBlank()) {
            return m.roles().stream().anyMatch(r -> r.equalsIgnoreCase(s.getRole().trim()));
        }
        return false;
    }
}
