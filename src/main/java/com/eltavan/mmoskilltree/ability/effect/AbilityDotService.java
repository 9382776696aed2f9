package com.eltavan.mmoskilltree.ability.effect;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.WorldEvictors;
import com.eltavan.common.cast.WorldKeyedQueues;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageUtil;
import com.eltavan.mmoskilltree.ability.damage.DotDamageSource;
import com.eltavan.mmoskilltree.ability.util.AbilitySoundUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * DOT (damage-over-time) service. Active DOTs are held in per-world queues; a
 * per-frame drain applies damage whenever an entry's tick interval elapses.
 *
 * <p>Entries with a non-null {@code stackKey} stack onto an existing entry from the
 * same source on the same target; entries without one are independent.
 */
public final class AbilityDotService {

    private static final AbilityDotService INSTANCE = new AbilityDotService();

    /** Default stack cap for ability DOTs that don't declare an explicit cap. */
    public static final int DEFAULT_MAX_STACKS = 5;

    /** Per-{@code World} DOT queues — see
     *  {@link com.eltavan.common.cast.WorldKeyedQueues}. Lazily provisioned on first
     *  {@link #apply}; drained per-frame by {@link #tickFrameOnce}. */
    private final WorldKeyedQueues<DotEntry> entriesByWorld = new WorldKeyedQueues<>("ability-dot");

    private AbilityDotService() {}

    public static AbilityDotService getInstance() { return INSTANCE; }

    /**
     * Marks the per-world queues as having an attached drainer.
     */
    public void attachDrainer() { entriesByWorld.markDrainerAttached(); }

    /**
     * Register a DOT against <code>target</code> without stacking, using the default stack
     * cap and {@link DotDamageSource.Origin#SUPPRESSED} attribution.
     */
    public void apply(
        @Nonnull Ref<EntityStore> targetRef,
        @Nonnull Ref<EntityStore> sourceRef,
        @Nullable UUID sourcePlayerId,
        float dotDamage,
        long tickIntervalMs,
        int totalTicks,
        @Nullable String tickSoundAsset,
        @Nullable String damageCauseAsset) {
        apply(targetRef, sourceRef, sourcePlayerId, dotDamage, tickIntervalMs,
            totalTicks, tickSoundAsset, damageCauseAsset, null, DEFAULT_MAX_STACKS,
            DotDamageSource.Origin.SUPPRESSED);
    }

    /**
     * Register a DOT against <code>target</code>, attributing + stacking as declared by the caller.
     *
     * @param dotDamage          damage per individual stack per tick
     * @param tickIntervalMs     ms between ticks
     * @param totalTicks         number of ticks before the DOT expires
     * @param tickSoundAsset     one-shot played on each tick (nullable)
     * @param damageCauseAsset   DamageCause asset id (nullable → "Poison")
     * @param stackKey           key for stacking; nullable → no stacking, one independent
     *                           entry per apply
     * @param maxStacks          cap on concurrent identical stacks (at least 1)
     * @param origin             who the DOT damage is credited to
     */
    public void apply(
        @Nonnull Ref<EntityStore> targetRef,
        @Nonnull Ref<EntityStore> sourceRef,
        @Nullable UUID sourcePlayerId,
        float dotDamage,
        long tickIntervalMs,
        int totalTicks,
        @Nullable String tickSoundAsset,
        @Nullable String damageCauseAsset,
        @Nullable String stackKey,
        int maxStacks,
        @Nonnull DotDamageSource.Origin origin) {
        // Any non-positive tick count, damage or interval makes the call a no-op, so a zero
        // interval can never produce a DOT that fires every frame.
        if (totalTicks <= 0 || dotDamage <= 0.0f || tickIntervalMs <= 0) return;
        // A maxStacks of 0 or below is treated as 1, so a matching apply still refreshes the entry
        // but never adds a stack.
        int cap = Math.max(1, maxStacks);

        // The queue is chosen by the target's world, so the DOT is only ever drained by the frame
        // loop of the world the target was in at apply time.
        ConcurrentLinkedQueue<DotEntry> bucket =
            entriesByWorld.queueFor(WorldEvictors.worldOf(targetRef));

        // Stack / refresh an existing DOT from the same source+ability on the same target.
        if (stackKey != null && stackExisting(bucket, targetRef, sourcePlayerId, stackKey, dotDamage,
            tickIntervalMs, totalTicks, cap)) {
            return;
        }

        // A fresh entry starts at one stack, so its total per-tick damage equals the per-stack
        // damage.
        DotEntry entry = new DotEntry();
        entry.targetRef = targetRef;
        entry.sourceRef = sourceRef;
        entry.sourcePlayerId = sourcePlayerId;
        entry.perStackDamage = dotDamage;
        entry.stacks = 1;
        entry.maxStacks = cap;
        entry.dotDamage = dotDamage;          // total per tick = per-stack × stacks (kept in sync on stack)
        entry.tickIntervalMs = tickIntervalMs;
        entry.ticksRemaining = totalTicks;
        // The first tick lands one full interval after apply, never on the frame of application.
        entry.nextTickAtMs = System.currentTimeMillis() + tickIntervalMs;
        entry.tickSoundAsset = tickSoundAsset;
        entry.damageCauseAsset = damageCauseAsset != null ? damageCauseAsset : "Poison";
        entry.stackKey = stackKey;
        entry.origin = origin;
        bucket.offer(entry);
    }

    /**
     * If a DOT from the same (stackKey, source) is already on this target, refresh it (duration
     * restarts, tick interval is updated, and it stacks up to {@code cap}) and return true. Returns
     * false when no match exists so the caller applies a fresh entry.
     */
    private boolean stackExisting(
        @Nonnull ConcurrentLinkedQueue<DotEntry> bucket,
        @Nonnull Ref<EntityStore> targetRef,
        @Nullable UUID sourcePlayerId,
        @Nonnull String stackKey,
        float perStackDamage,
        long tickIntervalMs,
        int totalTicks,
        int cap) {
        // The first match wins. Entries added without a stackKey never match here because their
        // stackKey is null.
        for (DotEntry e : bucket) {
            if (!stackKey.equals(e.stackKey)) continue;
            if (e.targetRef == null || !e.targetRef.isValid()) continue;
            // Targets are compared by store index rather than by reference identity.
            if (e.targetRef.getIndex() != targetRef.getIndex()) continue;
            // A null source player id only matches entries that also have a null id, so
            // unattributed DOTs stack with each other and not with player DOTs.
            boolean sameSource = sourcePlayerId == null
                ? e.sourcePlayerId == null
                : sourcePlayerId.equals(e.sourcePlayerId);
            if (!sameSource) continue;

            // The cap is overwritten by the latest apply. If it drops below the current stack
            // count, the stacks are kept but do not grow.
            e.maxStacks = cap;
            if (e.stacks < cap) {
                e.stacks++;
            }
            // Refresh damage, interval and duration from this hit's params.
            e.perStackDamage = perStackDamage;
            // Example: three stacks at 2.0 per stack deal 6.0 per tick, and the next stacking hit
            // at 2.5 makes it four stacks dealing 10.0.
            e.dotDamage = perStackDamage * e.stacks;
            e.tickIntervalMs = tickIntervalMs;
            // The duration restarts, but nextTickAtMs is left alone, so a refresh never delays or
            // hastens the pending tick.
            e.ticksRemaining = totalTicks;
            return true;
        }
        return false;
    }

    /**
     * Drop all DOTs that hit a specific target or all DOTs from a specific source.
     * Iterates every world's queue.
     */
    public void clearMatching(@Nullable Ref<EntityStore> targetRef, @Nullable UUID sourcePlayerId) {
        for (ConcurrentLinkedQueue<DotEntry> q : entriesByWorld.values()) {
            Iterator<DotEntry> it = q.iterator();
            while (it.hasNext()) {
                DotEntry e = it.next();
                // Either criterion on its own is enough to remove an entry. Passing both nulls
                // removes nothing.
                boolean matchTarget = targetRef != null
                    && e.targetRef != null
                    && targetRef.getIndex() == e.targetRef.getIndex()
                    && targetRef.getStore() == e.targetRef.getStore();
                boolean matchSource = sourcePlayerId != null
                    && sourcePlayerId.equals(e.sourcePlayerId);
                if (matchTarget || matchSource) {
                    it.remove();
                }
            }
        }
    }

    /** Number of active DOT entries, summed across worlds. */
    public int activeCount() {
        int n = 0;
        for (ConcurrentLinkedQueue<DotEntry> q : entriesByWorld.values()) {
            n += q.size();
        }
        return n;
    }

    /** Per-frame drain: iterate every alive DOT bound to <code>world</code>. */
    public void tickFrameOnce(
        @Nonnull World world,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // peek is used instead of queueFor, so a world that never had a DOT gets no queue created
        // by the per-frame drain.
        ConcurrentLinkedQueue<DotEntry> entries = entriesByWorld.peek(world);
        if (entries == null || entries.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<DotEntry> it = entries.iterator();
        while (it.hasNext()) {
            DotEntry e = it.next();
            // Drop entries whose target is gone or no longer belongs to this store.
            if (e.targetRef == null || !e.targetRef.isValid() || e.targetRef.getStore() != store) {
                it.remove();
                continue;
            }
            // Entries that are not yet due stay queued untouched.
            if (now < e.nextTickAtMs) continue;
            // One bad DOT entry must not stop the other entries from ticking.
            // Catch per-entry, log WARN, and prune the entry so we don't loop on it forever.
            try {
                // If the source entity is gone, the damage still applies but credits no source.
                Damage.Source src = e.sourceRef != null && e.sourceRef.isValid()
                    ? new DotDamageSource(e.sourceRef, e.origin)
                    : Damage.NULL_SOURCE;
                DamageCause cause = AbilityDamageUtil.resolveCause(e.damageCauseAsset);

                DamageSystems.executeDamage(
                    e.targetRef, commandBuffer,
                    new Damage(src, cause, e.dotDamage));
                // The target is checked again because the damage just executed may have
                // invalidated it.
                if (e.tickSoundAsset != null && e.targetRef.isValid()) {
                    try {
                        TransformComponent t = store.getComponent(
                            e.targetRef, TransformComponent.getComponentType());
                        if (t != null) AbilitySoundUtil.playSound(
                            e.tickSoundAsset, t.getPosition(), store, "DOT");
                    } catch (Throwable soundErr) {
                        SafeLog.fine("DOT tick sound failed: " + soundErr.getMessage());
                    }
                }
            } catch (Throwable t) {
                SafeLog.warn("DOT tick failed, retiring DOT: " + t.getMessage());
                it.remove();
                continue;
            }
            e.ticksRemaining--;
            if (e.ticksRemaining <= 0) {
                it.remove();
            } else {
                // The next tick is scheduled from this frame's time, not from the old due time, so
                // a late frame shifts all later ticks instead of causing catch-up ticks.
                e.nextTickAtMs = now + e.tickIntervalMs;
            }
        }
    }

    /**
     * This holds mutable state that is changed in place by apply, stacking and the per-frame
     * drain.
     */
    private static final class DotEntry {
        Ref<EntityStore> targetRef;
        Ref<EntityStore> sourceRef;
        UUID sourcePlayerId;
        float dotDamage;       // total damage dealt per tick = perStackDamage × stacks
        float perStackDamage;  // per-stack base, used to scale dotDamage on stack/refresh
        int stacks;            // current stack count
        int maxStacks;         // stack cap (from the most-recent apply)
        long tickIntervalMs;
        int ticksRemaining;
        long nextTickAtMs;
        String tickSoundAsset;
        String damageCauseAsset;
        String stackKey;       // null → no stacking (independent entry per apply)
        DotDamageSource.Origin origin;
    }
}
