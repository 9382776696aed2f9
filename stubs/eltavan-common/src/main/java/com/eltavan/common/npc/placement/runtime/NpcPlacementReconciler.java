// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.npc.placement.runtime;

import com.eltavan.common.npc.placement.asset.NpcPlacementAsset;
import com.eltavan.common.npc.placement.asset.NpcPlacementConfig;
import com.eltavan.common.npc.placement.registry.AnchorResolverRegistry;
import com.eltavan.common.npc.placement.registry.PlacementGate;
import com.eltavan.common.npc.placement.registry.PlacementGates;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.entities.NPCEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Makes a world's standing NPCs match its placements: each allowed placement anchor gets one NPC (adopting an
 * unledgered NPC of the right role already standing at the spot) that opens the placement when used, and NPCs of
 * denied, removed or moved anchors are taken down. Sweeps requested on player join are debounced per world.
 */
public final class NpcPlacementReconciler {

    /** What a sweep did. */
    public record SweepSummary(int scanned, int placed, int despawned, int rebound) {}

    private static final long DEBOUNCE_MS = 30_000L;
    private static final double ADOPT_DISTANCE = 1.0;
    private static final Map<String, Long> LAST_SWEEP = new ConcurrentHashMap<>();

    private NpcPlacementReconciler() {}

    /** Whether the placement's {@code Where.Match} patterns ({@code *} wildcards, no case) name the world. */
    public static boolean matchesWorld(@Nonnull NpcPlacementAsset placement, @Nonnull World world) {
        String[] match = placement.getWhere() == null ? null : placement.getWhere().getMatch();
        if (match == null) return false;
        String name = NpcPlacementService.worldName(world);
        for (String m : match) {
            if (m == null || m.isBlank()) continue;
            String regex = ("\\Q" + m.trim() + "\\E").replace("*", "\\E.*\\Q");
            if (Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(name).matches()) return true;
        }
        return false;
    }

    /** Sweeps the world unless it was swept within the debounce window. */
    public static void requestSweep(@Nonnull World world, @Nonnull Store<EntityStore> store) {
        String key = NpcPlacementService.worldName(world).toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        Long last = LAST_SWEEP.get(key);
        if (last != null && now - last < DEBOUNCE_MS) return;
        sweep(world, store);
    }

    public static void clearDebounce() {
        LAST_SWEEP.clear();
    }

    public static void clearDebounce(@Nonnull World world) {
        LAST_SWEEP.remove(NpcPlacementService.worldName(world).toLowerCase(Locale.ROOT));
    }

    /** Reconciles the world now (on its thread). */
    @Nonnull
    public static synchronized SweepSummary sweep(@Nonnull World world, @Nonnull Store<EntityStore> store) {
        String worldName = NpcPlacementService.worldName(world);
        LAST_SWEEP.put(worldName.toLowerCase(Locale.ROOT), System.currentTimeMillis());
        NpcPlacementLedger ledger = NpcPlacementLedger.getInstance();
        int scanned = 0;
        int placed = 0;
        int despawned = 0;
        int rebound = 0;
        Set<String> wanted = new HashSet<>();
        for (NpcPlacementAsset placement : NpcPlacementConfig.getInstance().all().values()) {
            if (placement == null || placement.getId() == null || !matchesWorld(placement, world)) continue;
            scanned++;
            if (placement.getAnchor() == null) continue;
            PlacementGate.GateVerdict verdict = PlacementGates.decide(new PlacementGate.GateContext(placement, world, store));
            if (verdict.isDenied()) continue;
            for (AnchorResolverRegistry.AnchorSpot spot : AnchorResolverRegistry.resolve(placement.getAnchor(), worldName)) {
                wanted.add(placement.getId().toLowerCase(Locale.ROOT) + "|" + spot.anchorKey());
                NpcPlacementLedger.Row row = ledger.find(worldName, placement.getId(), spot.anchorKey());
                Ref<EntityStore> live = row == null ? null : world.getEntityStore().getRefFromUUID(row.uuid());
                if (live != null && live.isValid()) {
                    cache(store, worldName, placement.getId(), spot.anchorKey(), live);
                    continue;
                }
                Ref<EntityStore> adopted = adoptable(world, store, placement, spot.position());
                Ref<EntityStore> ref = adopted != null ? adopted
                        : NpcPlacementService.spawn(store, placement, spot.position(), spot.yaw());
                UUID uuid = ref == null ? null : NpcPlacementService.uuidOf(store, ref);
                if (uuid == null) continue;
                ledger.put(new NpcPlacementLedger.Row(placement.getId(), worldName, spot.anchorKey(), uuid));
                NpcUseInteraction.attach(store, ref);
                cache(store, worldName, placement.getId(), spot.anchorKey(), ref);
                if (adopted != null) rebound++;
                else placed++;
            }
        }
        for (NpcPlacementLedger.Row row : ledger.rowsInWorld(worldName)) {
            if (wanted.contains(row.placementId().toLowerCase(Locale.ROOT) + "|" + row.anchorKey())) continue;
            if (NpcPlacementService.despawn(store, world.getEntityStore().getRefFromUUID(row.uuid()))) despawned++;
            ledger.remove(row);
            NpcPlacementPositionCache.remove(worldName, row.placementId(), row.anchorKey());
        }
        return new SweepSummary(scanned, placed, despawned, rebound);
    }

    private static Ref<EntityStore> adoptable(World world, Store<EntityStore> store, NpcPlacementAsset placement,
                                              Vector3d spot) {
        String role = NpcPlacementService.roleFor(placement);
        if (role == null) return null;
        List<Ref<EntityStore>> refs = store.getRefs();
        for (Ref<EntityStore> ref : refs) {
            NPCEntity npc = store.getComponent(ref, NPCEntity.getComponentType());
            if (npc == null || !role.equalsIgnoreCase(npc.getRoleName())) continue;
            TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
            UUID uuid = NpcPlacementService.uuidOf(store, ref);
            if (t == null || uuid == null || NpcPlacementLedger.getInstance().isLedgered(uuid)) continue;
            if (t.getPosition().distance(spot) <= ADOPT_DISTANCE) return ref;
        }
        return null;
    }

    private static void cache(Store<EntityStore> store, String worldName, String placementId, String anchorKey,
                              Ref<EntityStore> ref) {
        TransformComponent t = store.getComponent(ref, TransformComponent.getComponentType());
        if (t != null) {
            NpcPlacementPositionCache.put(worldName, placementId, anchorKey, t.getPosition().x, t.getPosition().y,
                    t.getPosition().z);
        }
    }
}
