package com.eltavan.mmoskilltree.event;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.DelayedEntitySystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.inventory.PlayerAccess;
import com.eltavan.common.progress.ObjectiveIndex;
import com.eltavan.mmoskilltree.achievement.MmoAchievementEngine;
import com.eltavan.mmoskilltree.content.objective.LocationTarget;
import com.eltavan.mmoskilltree.content.objective.ObjectiveType;
import com.eltavan.mmoskilltree.content.objective.ProgressEvents;
import com.eltavan.mmoskilltree.quest.MmoQuestEngine;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Region-enter objective ticker. A {@link DelayedEntitySystem} over {@link PlayerRef} that ticks
 * once per second. Its targets are collected each tick from the distinct {@code REACH_LOCATION}
 * target strings of the quest and achievement objective indexes; each distinct target is parsed
 * once and cached.
 *
 * <p>{@link LocationTarget#contains} is the shape test; the per-player {@code INSIDE} set makes
 * the objective fire on the enter edge only, so standing inside a region doesn't re-fire every
 * second, while leaving and re-entering fires again.
 */
public class ReachLocationTickingSystem extends DelayedEntitySystem<EntityStore> {

    /** target -> parsed region, or {@code UNPARSEABLE} when the target could not be parsed. */
    private static final ConcurrentHashMap<String, LocationTarget> PARSE_CACHE = new ConcurrentHashMap<>();
    /**
     * Sentinel cached for a target {@link LocationTarget#parse} returned null for, so a malformed
     * target is skipped on later ticks instead of being parsed again. Only its identity is used.
     */
    private static final LocationTarget UNPARSEABLE = new LocationTarget(null, 0, 0, 0, 1);
    /** player -> target strings they're currently inside (enter-edge dedupe). */
    private static final ConcurrentHashMap<UUID, Set<String>> INSIDE = new ConcurrentHashMap<>();

    /**
     * The 1.0 is the delay between runs, so regions are checked about once per second rather than
     * every frame.
     */
    public ReachLocationTickingSystem() {
        super(1.0f);
    }

    @Nullable
    @Override
    public Query<EntityStore> getQuery() {
        return PlayerRef.getComponentType();
    }

    @Override
    public void tick(float dt, int index,
                     @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
                     @Nonnull Store<EntityStore> store,
                     @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Targets are gathered again on every player tick, so quests or achievements added at
        // runtime are picked up without a restart.
        List<String> targets = collectTargets();
        if (targets.isEmpty()) return;

        Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);
        if (!ref.isValid()) return;
        PlayerRef playerRef = PlayerAccess.playerRef(store, ref);
        if (playerRef == null) return;
        UUID playerId = playerRef.getUuid();
        if (playerId == null) return;
        TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
        if (transform == null) return;
        Vector3d pos = transform.getPosition();
        // The player's current world drives world exclusion; without a world nothing is excluded.
        World world = store.getExternalData().getWorld();
        String worldName = world != null ? world.getName() : null;

        // Created lazily and removed only by clearPlayer. Its keys are the raw target strings, so
        // two strings that parse to the same region are tracked separately.
        Set<String> inside = INSIDE.computeIfAbsent(playerId, k -> ConcurrentHashMap.newKeySet());
        for (String raw : targets) {
            // Parsing happens once per distinct string; a failed parse is cached as the sentinel,
            // so a bad target is not parsed again.
            LocationTarget t = PARSE_CACHE.computeIfAbsent(raw, r -> {
                LocationTarget parsed = LocationTarget.parse(r);
                return parsed != null ? parsed : UNPARSEABLE;
            });
            if (t == UNPARSEABLE) continue;
            // A region that excludes this world is skipped before the inside state is touched, so
            // the player's membership for it stays unchanged.
            if (t.excludesWorld(worldName)) continue;
            if (t.contains(pos.x(), pos.y(), pos.z())) {
                // Enter edge: newly inside this region -> fire once.
                if (inside.add(raw)) {
                    ProgressEvents.fire(store, commandBuffer, ref, ObjectiveType.REACH_LOCATION, raw, null, 1L);
                }
            } else {
                // Removing the entry lets the next entry fire again.
                inside.remove(raw); // left -> re-arm the edge
            }
        }
    }

    /** Distinct REACH_LOCATION target strings across the quest and achievement objective indexes. */
    @Nonnull
    private static List<String> collectTargets() {
        List<ObjectiveIndex.Entry> questRefs =
                MmoQuestEngine.engine().index().forKind(ObjectiveType.REACH_LOCATION.name());
        List<ObjectiveIndex.Entry> achievementRefs =
                MmoAchievementEngine.engine().index().forKind(ObjectiveType.REACH_LOCATION.name());
        // Returns early when no objectives exist, so no set is built.
        if (questRefs.isEmpty() && achievementRefs.isEmpty()) return List.of();
        // Insertion order kept, first occurrence wins.
        Set<String> distinct = new LinkedHashSet<>();
        for (ObjectiveIndex.Entry r : questRefs) {
            // Blank targets are dropped and never reach the parser.
            if (!r.objective().target().isBlank()) distinct.add(r.objective().target());
        }
        for (ObjectiveIndex.Entry r : achievementRefs) {
            if (!r.objective().target().isBlank()) distinct.add(r.objective().target());
        }
        return new ArrayList<>(distinct);
    }

    /** Drop a player's enter-state on session end. */
    public static void clearPlayer(@Nonnull UUID playerId) {
        INSIDE.remove(playerId);
    }
}
