package com.eltavan.mmoskilltree.ability.effect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatMap;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatValue;
import com.hypixel.hytale.server.core.modules.entitystats.EntityStatsModule;
import com.hypixel.hytale.server.core.modules.entitystats.asset.DefaultEntityStatTypes;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.WorldEvictors;
import com.eltavan.common.cast.WorldKeyedQueues;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 *
 * Two operations:
 *
 *   {@link #applyInstant(Store, Ref, float)} adds to the entity's
 *       {@code Health} stat directly, skipping targets already at full
 *       health.
 *
 *   {@link #applyOverTime(Ref, UUID, float, long, int)} queues a heal-
 *       over-time entry. The per-tick drainer applies the heal each tick
 *       via the same {@link #applyInstant} path. World-keyed so cross-
 *       world targets work.
 */
public final class AbilityHealService {

    private static final AbilityHealService INSTANCE = new AbilityHealService();

    /** Pending heal-over-time entries, queued per world of their target. */
    private final WorldKeyedQueues<HealEntry> entriesByWorld =
            new WorldKeyedQueues<>("ability-heal");

    private AbilityHealService() {}

    public static AbilityHealService getInstance() {
        return INSTANCE;
    }

    public void attachDrainer() {
        entriesByWorld.markDrainerAttached();
    }

    /**
     * Apply an instant heal to the given entity. World-thread required for
     * the stat-component write — callers must invoke from inside
     * {@code world.execute(() -> applyInstant(...))} unless they're already
     * on the world thread.
     *
     * @return true if the heal was applied, false if the amount is not
     *         positive, the target is already at full health, or on failure
     *         (target has no Health stat, the ref is invalid, etc)
     */
    public boolean applyInstant(@Nonnull Store<EntityStore> store,
                                 @Nonnull Ref<EntityStore> targetRef,
                                 float amount) {
        // A zero or negative amount is rejected before any store access, so a drain can never
        // lower health through this path.
        if (amount <= 0f) return false;
        try {
            EntityStatMap stats = store.getComponent(targetRef,
                    EntityStatsModule.get().getEntityStatMapComponentType());
            if (stats == null) return false;
            int healthIndex = DefaultEntityStatTypes.getHealth();
            EntityStatValue healthStat = stats.get(healthIndex);
            if (healthStat == null) return false;
            float current = healthStat.get();
            float max = healthStat.getMax();
            // Full-health targets report false so callers can tell a wasted heal from an applied
            // one; a heal that overshoots the remaining gap is still added in full, and clamping
            // is left to the stat map.
            if (current >= max) return false; // already full
            stats.addStatValue(healthIndex, amount);
            return true;
        } catch (Throwable t) {
            SafeLog.fine("AbilityHealService.applyInstant failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * Queue a heal-over-time tick loop. Per tick: applyInstant(perTick),
     * decrement count. Removed when count reaches zero or target invalid.
     */
    public void applyOverTime(@Nonnull Ref<EntityStore> targetRef,
                               @Nullable UUID sourcePlayerId,
                               float perTick,
                               long tickIntervalMs,
                               int totalTicks) {
        // Every non-positive argument is dropped silently; a zero interval would otherwise fire
        // every frame.
        if (totalTicks <= 0 || perTick <= 0f || tickIntervalMs <= 0L) return;
        HealEntry entry = new HealEntry();
        entry.targetRef = targetRef;
        entry.sourcePlayerId = sourcePlayerId;
        entry.perTick = perTick;
        entry.tickIntervalMs = tickIntervalMs;
        entry.ticksRemaining = totalTicks;
        // The first heal lands one interval after queueing, not immediately. Example: interval 500
        // ms and 4 ticks heal at roughly 0.5, 1.0, 1.5 and 2.0 s.
        entry.nextTickAtMs = System.currentTimeMillis() + tickIntervalMs;
        // Queued by the target's world so only that world's drainer touches the entry on its own
        // thread.
        entriesByWorld.queueFor(WorldEvictors.worldOf(targetRef)).offer(entry);
    }

    /** Iterate & drop entries whose target/source equals the arg. */
    public void clearMatching(@Nullable Ref<EntityStore> targetRef, @Nullable UUID sourcePlayerId) {
        for (ConcurrentLinkedQueue<HealEntry> q : entriesByWorld.values()) {
            Iterator<HealEntry> it = q.iterator();
            while (it.hasNext()) {
                HealEntry e = it.next();
                // Targets are matched by entity index only, so a null argument matches nothing on
                // that side; passing both nulls clears nothing.
                boolean matchTarget = targetRef != null && e.targetRef != null
                        && targetRef.getIndex() == e.targetRef.getIndex();
                boolean matchSource = sourcePlayerId != null && sourcePlayerId.equals(e.sourcePlayerId);
                if (matchTarget || matchSource) it.remove();
            }
        }
    }

    public int activeCount() {
        int n = 0;
        for (ConcurrentLinkedQueue<HealEntry> q : entriesByWorld.values()) n += q.size();
        return n;
    }

    // ─── Drainer (per-tick) ─────────────────────────────────────────────

    public void tickFrameOnce(@Nonnull World world, @Nonnull Store<EntityStore> store) {
        // Peek rather than create, so a world with no heals allocates no queue.
        ConcurrentLinkedQueue<HealEntry> entries = entriesByWorld.peek(world);
        if (entries == null || entries.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<HealEntry> it = entries.iterator();
        while (it.hasNext()) {
            HealEntry e = it.next();
            // Entries whose ref is gone or now belongs to another store are dropped before timing
            // is checked, even if not yet due.
            if (e.targetRef == null || !e.targetRef.isValid() || e.targetRef.getStore() != store) {
                it.remove();
                continue;
            }
            if (now < e.nextTickAtMs) continue;
            // The tick is spent even when applyInstant returns false, so a target that sits at
            // full health still uses up the budget.
            applyInstant(store, e.targetRef, e.perTick);
            e.ticksRemaining--;
            if (e.ticksRemaining <= 0) it.remove();
            else e.nextTickAtMs = now + e.tickIntervalMs;
        }
    }

    private static final class HealEntry {
        Ref<EntityStore> targetRef;
        UUID sourcePlayerId;
        float perTick;
        long tickIntervalMs;
        int ticksRemaining;
        long nextTickAtMs;
    }
}
