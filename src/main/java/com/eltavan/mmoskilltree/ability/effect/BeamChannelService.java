package com.eltavan.mmoskilltree.ability.effect;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.HitResolver;
import com.eltavan.common.cast.RaycastTargeting;
import com.eltavan.common.cast.WorldEvictors;
import com.eltavan.common.cast.WorldKeyedQueues;
import com.eltavan.common.effect.NativeEffectUtil;
import com.eltavan.common.interaction.NativeChainFire;
import com.eltavan.mmoskilltree.ability.cast.MmoHitRequests;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.damage.MmoDamageSource;
import com.eltavan.mmoskilltree.ability.util.AbilityCostUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Per-tick continuous channel (BEAM verb).
 *
 * <p><b>Per-world</b> (via {@link WorldKeyedQueues}): entries are bucketed by the
 * caster's world at {@link #apply} and drained per world through {@link #tickFrameOnce}.</p>
 *
 * <p>Per tick (each ~{@code tickIntervalMs}):</p>
 * <ol>
 *   <li>Re-resolve the caster transform + head rotation; if either is missing or the caster
 *       has drifted past {@code maxMovementMeters} from {@code originAtCast}, the entry ends
 *       silently.</li>
 *   <li>Deduct the per-tick cost from the configured {@code costStat}. If the caster cannot
 *       afford it the channel ends silently.</li>
 *   <li>Re-apply the loop effect and, on the jet cadence, fire the jet interaction.</li>
 *   <li>Raycast from the eye along the look direction and send each hit through
 *       {@link HitResolver}.</li>
 * </ol>
 *
 * <p>Decrements {@code ticksRemaining} and reschedules the next tick. On reaching zero the
 * entry is consumed.</p>
 */
public final class BeamChannelService {
    private static final BeamChannelService INSTANCE = new BeamChannelService();

    /** Per-world active channels. */
    private final WorldKeyedQueues<BeamEntry> entriesByWorld = new WorldKeyedQueues<>("ability-beam");

    /**
     * Default loop-VFX effect id applied when an authored beam doesn't supply a {@code
     * loopEffectId}.
     */
    static final String DEFAULT_LOOP_EFFECT_ID = "FlamethrowerSource";

    @Nonnull
    public static String resolveLoopEffectId(@Nullable String authored) {
        return (authored != null && !authored.isBlank()) ? authored : DEFAULT_LOOP_EFFECT_ID;
    }

    /**
     * The jet stream the channel owns for its duration: interaction ids fired through
     * {@link NativeChainFire}. {@link #interactionId} is the steady stream,
     * {@link #bareInteractionId} the alternative fired while the caster holds a modelled item,
     * {@link #clearInteractionId} the end-of-channel beat. Blank ids become {@code null};
     * {@link #NONE} carries no stream.
     */
    public record JetSpec(@Nullable String interactionId,
                          @Nullable String bareInteractionId,
                          @Nullable String clearInteractionId,
                          long intervalMs) {
        public static final JetSpec NONE = new JetSpec(null, null, null, 0L);

        public JetSpec {
            interactionId = blankToNull(interactionId);
            bareInteractionId = blankToNull(bareInteractionId);
            clearInteractionId = blankToNull(clearInteractionId);
        }

        @Nullable
        private static String blankToNull(@Nullable String id) {
            return (id == null || id.isBlank()) ? null : id;
        }

        /** True iff the channel actually owns a stream (a steady loop or a bare burst). */
        public boolean hasStream() {
            return interactionId != null || bareInteractionId != null;
        }
    }

    /** Interaction type used when firing the jet and its clear beat. */
    private static final InteractionType JET_INTERACTION_TYPE = InteractionType.Dodge;

    private BeamChannelService() { }

    public static BeamChannelService getInstance() {
        return INSTANCE;
    }

    /** Marks the per-world drainer as attached on the underlying queues. */
    public void attachDrainer() {
        entriesByWorld.markDrainerAttached();
    }

    public void apply(
            @Nonnull Ref<EntityStore> casterRef,
            @Nullable UUID casterPlayerId,
            @Nonnull Vector3d originAtCast,
            @Nonnull String abilityId,
            float perTickDamage,
            long tickIntervalMs,
            int totalTicks,
            @Nullable String costStat,
            int perTickCost,
            double maxDistance,
            double damageRadius,
            int pierceCount,
            @Nonnull DamageCause cause,
            @Nullable BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHitConsumer,
            @Nonnull AbilityDamageOrigin.Payload origin,
            double maxMovementMeters,
            @Nonnull JetSpec jet,
            @Nullable String loopEffectId,
            @Nullable String hitSoundAsset) {
        // Non-positive tick count, interval or range means nothing would ever run or hit, so the
        // call is dropped without queueing an entry.
        if (totalTicks <= 0 || tickIntervalMs <= 0L || maxDistance <= 0) return;
        BeamEntry e = new BeamEntry();
        e.casterRef = casterRef;
        e.casterPlayerId = casterPlayerId;
        e.originX = originAtCast.x;
        e.originY = originAtCast.y;
        e.originZ = originAtCast.z;
        e.abilityId = abilityId;
        e.perTickDamage = perTickDamage;
        e.tickIntervalMs = tickIntervalMs;
        e.ticksRemaining = totalTicks;
        e.costStat = costStat;
        e.perTickCost = perTickCost;
        e.maxDistance = maxDistance;
        e.damageRadius = damageRadius;
        // A pierce count of zero or less is raised to 1 so each tick can still strike the nearest
        // target.
        e.pierceCount = Math.max(1, pierceCount);
        e.cause = cause;
        e.onHitConsumer = onHitConsumer;
        e.origin = origin;
        // Squared movement threshold; a non-positive limit disables the check.
        e.maxMovementSq = maxMovementMeters > 0 ? maxMovementMeters * maxMovementMeters : Double.POSITIVE_INFINITY;
        e.jet = jet;
        e.loopEffectId = resolveLoopEffectId(loopEffectId);
        // Jet cadence falls back to the tick interval when unset, so with intervalMs 0 and a 250
        // ms tick the jet re-fires every tick.
        e.jetIntervalMs = jet.intervalMs() > 0L ? jet.intervalMs() : tickIntervalMs;
        e.nextJetAtMs = 0L; // first jet burst fires on the first due tick
        e.hitSoundAsset = hitSoundAsset;
        // The first tick is one full interval after the cast, not immediate; a 5-tick channel at
        // 200 ms runs from about 200 ms to 1000 ms.
        e.nextTickAtMs = System.currentTimeMillis() + tickIntervalMs;
        // Bucket onto the caster's world.
        entriesByWorld.queueFor(WorldEvictors.worldOf(casterRef)).offer(e);
    }

    /**
     * Per-caster cancel hook: forget any active beam channel owned by this caster.
     * Matches on either {@code casterRef} or {@code casterPlayerId} so a player
     * relog (Ref invalidates, UUID stays stable) still clears the prior channel.
     */
    public void clearMatching(@Nullable Ref<EntityStore> casterRef, @Nullable UUID casterPlayerId) {
        for (ConcurrentLinkedQueue<BeamEntry> q : entriesByWorld.values()) {
            Iterator<BeamEntry> it = q.iterator();
            while (it.hasNext()) {
                BeamEntry e = it.next();
                // Refs are compared by index only, so a matching index clears the entry even if
                // the Ref object differs.
                boolean matchCaster = casterRef != null && e.casterRef != null
                        && casterRef.getIndex() == e.casterRef.getIndex();
                boolean matchPlayer = casterPlayerId != null && casterPlayerId.equals(e.casterPlayerId);
                if (matchCaster || matchPlayer) {
                    // Setting the flag before removal makes a later endChannel return early, so a
                    // cancelled channel never fires its clear beat.
                    e.ended.set(true); // marks the entry ended so no end beat fires
                    it.remove();
                }
            }
        }
    }

    public int activeCount() {
        int n = 0;
        for (ConcurrentLinkedQueue<BeamEntry> q : entriesByWorld.values()) {
            n += q.size();
        }
        return n;
    }

    /**
     * Drain tick for {@code world}. Only entries owned by this world are processed; entries
     * whose caster is gone or belongs to another store are ended and removed.
     */
    public void tickFrameOnce(@Nonnull World world, @Nonnull Store<EntityStore> store,
                              @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        ConcurrentLinkedQueue<BeamEntry> entries = entriesByWorld.peek(world);
        if (entries == null || entries.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<BeamEntry> it = entries.iterator();
        while (it.hasNext()) {
            BeamEntry e = it.next();
            // A caster that is gone or has moved to another store is ended before any due check,
            // so stale entries are removed even between ticks.
            if (e.casterRef == null || !e.casterRef.isValid() || e.casterRef.getStore() != store) {
                endChannel(store, e);
                it.remove();
                continue;
            }
            // Not-yet-due entries are skipped without touching ticksRemaining.
            if (now < e.nextTickAtMs) continue;
            try {
                if (!tickOne(store, commandBuffer, e, now)) {
                    endChannel(store, e);
                    it.remove();
                    continue;
                }
            } catch (Throwable t) {
                SafeLog.warn("BEAM tick failed: " + t.getMessage());
                endChannel(store, e);
                it.remove();
                continue;
            }
            // Ticks count only after a successful tickOne; a tick that returns false or throws
            // ends the channel without decrementing.
            e.ticksRemaining -= 1;
            if (e.ticksRemaining <= 0) {
                endChannel(store, e);
                it.remove();
                continue;
            }
            // Rescheduling from now rather than from the old deadline lets a late drain push later
            // ticks back instead of bunching them up.
            e.nextTickAtMs = now + e.tickIntervalMs;
        }
    }

    /**
     * @return {@code true} to continue ticking; {@code false} to end the channel silently
     *         (movement break / cost break / caster components missing).
     */
    private boolean tickOne(@Nonnull Store<EntityStore> store,
                             @Nonnull CommandBuffer<EntityStore> commandBuffer,
                             @Nonnull BeamEntry e,
                             long now) {
        TransformComponent transform = store.getComponent(e.casterRef, TransformComponent.getComponentType());
        HeadRotation headRot = store.getComponent(e.casterRef, HeadRotation.getComponentType());
        // Without a position or look direction neither the movement check nor the raycast can run,
        // so the channel ends.
        if (transform == null || headRot == null) return false;

        // Movement break: silently abort if caster drifted past the threshold. Squared
        // metric avoids a sqrt per tick.
        Vector3d casterPos = transform.getPosition();
        double dx = casterPos.x - e.originX;
        double dy = casterPos.y - e.originY;
        double dz = casterPos.z - e.originZ;
        // Compares squared distance against the squared limit; a 3 m limit gives 9, so a 2,2,1
        // offset (9) still passes and anything past it ends the channel.
        if (dx * dx + dy * dy + dz * dz > e.maxMovementSq) return false;

        // Per-tick cost. Silent abort when the caster cannot afford it.
        if (e.costStat != null && e.perTickCost > 0) {
            Float current = AbilityCostUtil.getCurrentStatValue(store, e.casterRef, e.costStat);
            // A stat that can't be read counts as unaffordable; the cost is checked before
            // draining so a tick never leaves the stat below zero through this path.
            if (current == null || current < e.perTickCost) return false;
            AbilityCostUtil.drain(store, e.casterRef, e.costStat, e.perTickCost);
        }

        // Re-apply the loop effect each tick to keep the stream visual alive.
        NativeEffectUtil.apply(store, e.casterRef, e.loopEffectId);

        // Jet stream: re-fired on its own cadence. No-op when the channel has no jet.
        if (e.jet.hasStream() && now >= e.nextJetAtMs) {
            String jetRoot = resolveJetRoot(store, e.casterRef, e.jet);
            if (jetRoot != null) {
                NativeChainFire.fire(store, e.casterRef, jetRoot, JET_INTERACTION_TYPE);
            }
            // The next jet time advances even when resolveJetRoot returns null, keeping the
            // cadence steady.
            e.nextJetAtMs = now + e.jetIntervalMs;
        }

        // Hit pass along the caster's current look direction from eye height.
        Vector3d eyePos = new Vector3d(casterPos.x, casterPos.y + 1.6, casterPos.z);
        Vector3d direction = headRot.getDirection();
        List<RaycastTargeting.Hit> hits = RaycastTargeting.pickPiercing(
            store, e.casterRef, eyePos, direction, e.maxDistance, e.damageRadius, e.pierceCount);
        // With no hits, the tick still counts as successful and the cost is kept.
        if (hits.isEmpty()) return true;

        // Hit sound, played at the first struck entity. Skipped when not authored or when the
        // target has no transform.
        if (e.hitSoundAsset != null) {
            RaycastTargeting.Hit first = hits.get(0);
            TransformComponent hitTransform = store.getComponent(
                    first.ref, TransformComponent.getComponentType());
            if (hitTransform != null) {
                Vector3d hitPos = hitTransform.getPosition();
                playHitSound(e.hitSoundAsset, hitPos.x, hitPos.y, hitPos.z, store);
            }
        }

        // One source and request are built per tick and shared by every target hit this tick.
        Damage.Source src = new MmoDamageSource(e.casterRef, MmoDamageSource.Policy.DETERMINISTIC_ONLY);
        HitResolver.HitRequest req = HitResolver.HitRequest.builder()
            .sink(MmoHitRequests.bufferedSink(commandBuffer))
            .source(src)
            .cause(e.cause)
            .amount(e.perTickDamage)
            .originDecorator(MmoHitRequests.origin(e.origin))
            .onHit(e.onHitConsumer)
            .failLabel("BEAM")
            .warnOnDamageFailure(false)
            .onHitFailLabel("BEAM onHit callback")
            .build();
        for (RaycastTargeting.Hit h : hits) {
            // Each pierced target gets the full perTickDamage; damage is not split across hits.
            HitResolver.applyHit(store, req, h.ref, null);
        }
        return true;
    }

    /**
     * Picks the jet interaction to fire: when both ids are set, the steady stream while the
     * caster holds a modelled item, else the bare one; otherwise whichever id is set.
     */
    @Nullable
    private static String resolveJetRoot(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> casterRef,
                                         @Nonnull JetSpec jet) {
        // With only one id set, that id is used no matter what is held.
        if (jet.bareInteractionId() == null) {
            return jet.interactionId();
        }
        if (jet.interactionId() == null) {
            return jet.bareInteractionId();
        }
        return holdsModelledItem(store, casterRef) ? jet.interactionId() : jet.bareInteractionId();
    }

    private static boolean holdsModelledItem(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> casterRef) {
        try {
            ItemStack held = InventoryComponent.getItemInHand(store, casterRef);
            if (held == null || ItemStack.isEmpty(held)) {
                return false;
            }
            Item item = held.getItem();
            return item != null && item.getModel() != null;
        } catch (Throwable t) {
            SafeLog.fine("BEAM held-item read failed: " + t.getMessage());
            return false;
        }
    }

    /**
     * End-of-channel beat. Idempotent via {@link BeamEntry#ended}; fires the jet's clear
     * interaction when one is set and the caster is still valid in this store.
     */
    private static void endChannel(@Nonnull Store<EntityStore> store, @Nonnull BeamEntry e) {
        // compareAndSet makes the clear beat fire at most once even if ending is reached from
        // several paths.
        if (!e.ended.compareAndSet(false, true)) return; // already ended, or swept by clearMatching
        String clearId = e.jet.clearInteractionId();
        Ref<EntityStore> caster = e.casterRef;
        // The clear beat is skipped for a caster that is gone or in another store, since it can't
        // be fired there.
        if (clearId == null || caster == null || !caster.isValid()
            || caster.getStore() != store) {
            return;
        }
        try {
            NativeChainFire.fire(store, caster, clearId, JET_INTERACTION_TYPE);
        } catch (Throwable t) {
            SafeLog.fine("BEAM end beat (" + clearId + ") failed: " + t.getMessage());
        }
    }

    /**
     * One-shot hit sound. Resolves the asset id to its index and plays it spatially at the
     * given position via {@link SoundUtil}. A sound the {@code SoundEvent} registry doesn't
     * know is logged as a warning; other failures are logged and swallowed.
     */
    private static void playHitSound(@Nonnull String soundEventId, double x, double y, double z,
                                     @Nonnull Store<EntityStore> store) {
        try {
            int idx = SoundEvent.getAssetMap().getIndex(soundEventId);
            // Integer.MIN_VALUE is the asset map's result for an unknown id here.
            if (idx == Integer.MIN_VALUE) {
                SafeLog.warn("BEAM hit sound '" + soundEventId + "' not in SoundEvent registry");
                return;
            }
            // The filter accepts every listener, so all nearby entities hear the sound.
            SoundUtil.playSoundEvent3d(idx, x, y, z, ref -> true, store);
        } catch (Throwable t) {
            SafeLog.fine("BEAM hit sound (" + soundEventId + ") failed: " + t.getMessage());
        }
    }

    private static final class BeamEntry {
        Ref<EntityStore> casterRef;
        UUID casterPlayerId;
        /** Captured at {@code apply}; compared against the caster position each tick. */
        double originX;
        double originY;
        double originZ;
        /** Ability that started the channel. */
        String abilityId;
        float perTickDamage;
        long tickIntervalMs;
        long nextTickAtMs;
        int ticksRemaining;
        String costStat;
        int perTickCost;
        double maxDistance;
        double damageRadius;
        int pierceCount;
        DamageCause cause;
        /** Optional per-victim onHit consumer threaded through to {@link HitResolver}. */
        BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHitConsumer;
        /** Per-hit damage origin, threaded through to {@link HitResolver}. */
        com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin.Payload origin;
        /** Squared movement threshold. {@link Double#POSITIVE_INFINITY} disables. */
        double maxMovementSq;
        /**
         * Jet stream ids; {@link JetSpec#NONE} when the channel has no jet. {@link #jetIntervalMs}
         * / {@link #nextJetAtMs} drive the re-fire; {@link #ended} guarantees the end beat fires
         * at most once.
         */
        JetSpec jet;
        /** Looping VFX effect id applied to the caster every active tick. */
        String loopEffectId;
        long jetIntervalMs;
        long nextJetAtMs;
        /**
         * Atomic so a clear from clearMatching and an end from the drain can race without both
         * firing the beat.
         */
        final AtomicBoolean ended = new AtomicBoolean();
        /** Sound event id played at the first hit of a tick; {@code null} leaves it silent. */
        String hitSoundAsset;
    }
}
