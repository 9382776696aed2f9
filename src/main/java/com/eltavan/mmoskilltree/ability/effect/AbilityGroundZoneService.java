package com.eltavan.mmoskilltree.ability.effect;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageSystems;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector.Selector;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.ModelParticleService;
import com.eltavan.common.cast.WorldKeyedQueues;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageUtil;
import com.eltavan.mmoskilltree.ability.damage.MmoDamageSource;
import com.eltavan.mmoskilltree.ability.util.ProjectileFallTime;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Lingering AoE ground zones — a heal/damage field at a point. Each zone ticks every
 * tick interval for <code>totalTicks</code>: entities inside <code>radius</code> take
 * <code>damagePerTick</code> and are healed by <code>healPerTick</code>.
 *
 * <p>On the first tick the {@code impactParticleAsset} + {@code impactSoundAsset} play
 * once, then each tick plays the {@code tickParticleAsset} + {@code tickSoundAsset} at
 * the zone centre. The zone only starts after an optional drop delay.
 */
public final class AbilityGroundZoneService {

    private static final AbilityGroundZoneService INSTANCE = new AbilityGroundZoneService();

    /**
     * Per-{@code World} ground-zone queues — see {@link WorldKeyedQueues}. Lazily provisioned
     * on first {@link #applyZone}; drained per-frame by {@link #tickFrameOnce}.
     */
    private final WorldKeyedQueues<ZoneEntry> entriesByWorld = new WorldKeyedQueues<>("ability-groundzone");

    private AbilityGroundZoneService() {}

    public static AbilityGroundZoneService getInstance() { return INSTANCE; }

    /**
     * Marks the per-world queues as having an attached drainer.
     */
    public void attachDrainer() { entriesByWorld.markDrainerAttached(); }

    /**
     * Spawn a ground zone centred at <code>center</code>, bound to <code>world</code>.
     *
     * <p>{@code tickParticleAsset} / {@code tickSoundAsset} are the per-tick moment
     * (played at the zone centre, every tick); {@code impactParticleAsset} /
     * {@code impactSoundAsset} are the one-time landing moment. All are nullable
     * (no visuals → the zone still functions).
     *
     * <p>When {@code volleyArrowsPerTick > 0} and the arrow projectile resolves, one wave
     * per tick rains that many arrows from {@code volleyArrowSkyHeight} above random
     * points inside the zone radius, enqueued via {@link AbilityProjectileQueue}.
     *
     * <p>The first damage tick fires at {@code zoneStart + tickIntervalMs}. The arrow wave
     * for each tick is spawned {@link #arrowLeadMs} ahead of it, so the arrows land as the
     * damage is applied, but never before the zone start.
     */
    public void applyZone(
        @Nonnull World world,
        @Nonnull Vector3d center,
        double radius,
        long dropDelayMs,
        long tickIntervalMs,
        int totalTicks,
        float damagePerTick,
        float healPerTick,
        @Nullable String damageCauseAsset,
        boolean affectAllies,
        @Nullable Ref<EntityStore> sourceRef,
        @Nullable UUID sourcePlayerId,
        @Nullable AbilityDamageOrigin.Payload origin,
        @Nullable String tickParticleAsset,
        @Nullable String tickSoundAsset,
        @Nullable String impactParticleAsset,
        @Nullable String impactSoundAsset,
        float impactParticleMaxSeconds,
        @Nullable String volleyArrowProjectileAsset,
        int volleyArrowsPerTick,
        double volleyArrowSkyHeight) {
        // A zone needs at least one tick and a positive radius. Otherwise nothing is queued.
        if (totalTicks <= 0 || radius <= 0.0) return;
        // A zone that neither damages nor heals is rejected, since it would have no effect.
        if (damagePerTick <= 0.0f && healPerTick <= 0.0f) return;
        long now = System.currentTimeMillis();
        ZoneEntry entry = new ZoneEntry();
        // The centre is copied so later changes to the caller's vector cannot move the zone.
        entry.center = new Vector3d(center.x, center.y, center.z);
        entry.radius = radius;
        // An interval of 0 or below is raised to 1 ms, so the schedule always moves forward.
        entry.tickIntervalMs = Math.max(1L, tickIntervalMs);
        entry.ticksRemaining = totalTicks;
        entry.damagePerTick = damagePerTick;
        entry.healPerTick = healPerTick;
        entry.damageCauseAsset = damageCauseAsset;
        entry.affectAllies = affectAllies;
        entry.sourceRef = sourceRef;
        entry.sourcePlayerId = sourcePlayerId;
        // Origin payload captured at apply time, re-installed around each deferred tick.
        entry.origin = origin;
        entry.tickParticleAsset = tickParticleAsset;
        entry.tickSoundAsset = tickSoundAsset;
        entry.impactParticleAsset = impactParticleAsset;
        entry.impactSoundAsset = impactSoundAsset;
        entry.impactParticleMaxSeconds = impactParticleMaxSeconds;
        // Negative arrow counts are treated as 0, so no volley is fired.
        entry.volleyArrowsPerTick = Math.max(0, volleyArrowsPerTick);
        entry.volleyArrowSkyHeight = volleyArrowSkyHeight;
        // Resolve the arrow config once per zone — drives each wave's anchor lead.
        entry.volleyArrowConfig = ProjectileFallTime.resolve(volleyArrowProjectileAsset);
        entry.firstTickFired = false;
        // Damage cadence: first tick lands at (zoneStartMs + interval); each arrow wave
        // fires the arrow lead ahead of its matching tick but no earlier than the zone
        // start. When no arrows are configured there are no waves.
        long zoneStartMs = now + Math.max(0L, dropDelayMs);
        // Example: with now = 1000, a 500 ms drop delay and a 1000 ms interval, the zone starts at
        // 1500 and the first tick is at 2500.
        entry.nextTickAtMs = zoneStartMs + entry.tickIntervalMs;
        // One arrow wave is planned per damage tick, but only when arrows are requested and their
        // config resolved.
        entry.arrowWavesRemaining =
            (entry.volleyArrowsPerTick > 0 && entry.volleyArrowConfig != null) ? totalTicks : 0;
        // Continuing the example, a 700 ms lead anchors the first wave at 1800. A 2000 ms lead
        // would give 500, which is below the floor of 1500, so that wave waits until 1500.
        entry.arrowAnchorMs = entry.nextTickAtMs - arrowLeadMs(entry.volleyArrowSkyHeight, entry.volleyArrowConfig);
        // Arrow rain never fires before the zone starts — the wave anchor is clamped to this floor.
        entry.arrowFloorMs = zoneStartMs;
        entriesByWorld.queueFor(world).offer(entry);
    }

    /**
     * Drop every ground zone sourced by <code>sourcePlayerId</code>, so pending ticks and
     * arrow waves are cancelled. Iterates every per-world queue.
     */
    public void clearForPlayer(@Nullable UUID sourcePlayerId) {
        // A null id would match zones that have no source player, so it is rejected instead.
        if (sourcePlayerId == null) return;
        for (ConcurrentLinkedQueue<ZoneEntry> q : entriesByWorld.values()) {
            Iterator<ZoneEntry> it = q.iterator();
            while (it.hasNext()) {
                ZoneEntry e = it.next();
                if (sourcePlayerId.equals(e.sourcePlayerId)) {
                    it.remove();
                }
            }
        }
    }

    public int activeCount() {
        int n = 0;
        for (ConcurrentLinkedQueue<ZoneEntry> q : entriesByWorld.values()) {
            n += q.size();
        }
        return n;
    }

    public void tickFrameOnce(
        @Nonnull World world,
        @Nonnull Store<EntityStore> store,
        @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // peek is used instead of queueFor, so the drain does not create a queue for a world that
        // never had a zone.
        ConcurrentLinkedQueue<ZoneEntry> entries = entriesByWorld.peek(world);
        if (entries == null || entries.isEmpty()) return;
        long now = System.currentTimeMillis();
        Iterator<ZoneEntry> it = entries.iterator();
        while (it.hasNext()) {
            ZoneEntry e = it.next();
            // Arrow-rain wave: fires once its anchor is reached (and never before arrowFloorMs,
            // the zone start), then re-anchors one tick interval later. Checked independently
            // of the damage tick so neither starves the other.
            if (e.arrowWavesRemaining > 0 && now >= Math.max(e.arrowFloorMs, e.arrowAnchorMs)) {
                spawnVolleyArrows(e);
                e.arrowWavesRemaining--;
                e.arrowAnchorMs += e.tickIntervalMs;
            }
            // Damage and heal wait until the tick is due, but the arrow check above still runs
            // each frame.
            if (now < e.nextTickAtMs) continue;
            try {
                DamageCause cause = AbilityDamageUtil.resolveCause(e.damageCauseAsset);
                // If there is no valid source, -1 is used so the self-exclusion filter matches no
                // entity.
                long sourceIdx = e.sourceRef != null && e.sourceRef.isValid()
                    ? e.sourceRef.getIndex() : -1L;
                // One-time landing moment on the first tick: impact particle burst + impact sound.
                if (!e.firstTickFired) {
                    // This runs inside the try block, so it is only marked as done when nothing
                    // before it in this tick threw.
                    spawnParticleSafe(store, e.impactParticleAsset, e.center, e.impactParticleMaxSeconds);
                    playSoundSafe(store, e.impactSoundAsset, e.center);
                    e.firstTickFired = true;
                }
                // Per-tick moment: the tick particle at the zone centre, plus the tick sound.
                spawnParticleSafe(store, e.tickParticleAsset, e.center, 4.0f);
                playSoundSafe(store, e.tickSoundAsset, e.center);
                // Wrap per-entity so one bad target only loses its own tick of
                // damage/heal instead of aborting the rest of the callback.
                Selector.selectNearbyEntities(store, e.center, e.radius, targetRef -> {
                    try {
                        if (e.damagePerTick > 0.0f) {
                            // The source is rebuilt on each hit and checked per target, so a
                            // caster who dies mid-zone stops being credited from that hit onward.
                            Damage.Source src = e.sourceRef != null && e.sourceRef.isValid()
                                ? new MmoDamageSource(e.sourceRef, MmoDamageSource.Policy.DETERMINISTIC_ONLY)
                                : Damage.NULL_SOURCE;
                            // Install the caster's origin payload around the deferred hit.
                            AbilityDamageOrigin.runAs(e.origin,
                                () -> DamageSystems.executeDamage(
                                    targetRef, commandBuffer,
                                    new Damage(src, cause, e.damagePerTick)));
                        }
                        if (e.healPerTick > 0.0f) {
                            AbilityHealService.getInstance()
                                .applyInstant(store, targetRef, e.healPerTick);
                        }
                    } catch (Throwable dmgErr) {
                        SafeLog.fine("GROUND_AOE zone tick damage/heal failed: " + dmgErr.getMessage());
                    }
                }, targetRef -> {
                    // The source itself is only included when allies are affected.
                    if (targetRef.getIndex() == sourceIdx && !e.affectAllies) return false;
                    return true;
                });
            } catch (Throwable t) {
                // A failed tick is still counted, so a zone that keeps failing ends after its
                // planned ticks instead of looping forever.
                SafeLog.warn("Ground zone tick failed: " + t.getMessage());
            }
            e.ticksRemaining--;
            if (e.ticksRemaining <= 0) {
                it.remove();
            } else {
                // The next tick advances from the scheduled time, not from now, so the cadence
                // stays fixed. After a stall, ticks that were due fire on the following frames.
                e.nextTickAtMs += e.tickIntervalMs;
            }
        }
    }

    /**
     * Plays a single ground-zone moment ({@code particleAsset} at {@code at} and/or {@code soundEventId}
     * at {@code at}) — the reusable particle+sound primitive.
     */
    public static void playZoneMoment(
        @Nonnull Store<EntityStore> store,
        @Nullable String particleAsset,
        @Nullable String soundEventId,
        @Nonnull Vector3d at,
        float particleMaxSeconds) {
        spawnParticleSafe(store, particleAsset, at, particleMaxSeconds);
        playSoundSafe(store, soundEventId, at);
    }

    /** Thin wrapper over the shared {@link ModelParticleService#spawnAt} at a fixed position.
     *  The zone keeps no handle. */
    private static void spawnParticleSafe(
        @Nonnull Store<EntityStore> store,
        @Nullable String particleAsset,
        @Nonnull Vector3d at,
        float maxSeconds) {
        ModelParticleService.spawnAt(store, particleAsset, at, maxSeconds);
    }

    private static void playSoundSafe(
        @Nonnull Store<EntityStore> store,
        @Nullable String soundEventId,
        @Nonnull Vector3d at) {
        if (soundEventId == null) return;
        try {
            int idx = SoundEvent.getAssetMap().getIndex(soundEventId);
            // The asset map returns Integer.MIN_VALUE for an unknown id, so unknown sounds are
            // skipped silently.
            if (idx == Integer.MIN_VALUE) return;
            SoundUtil.playSoundEvent3d(idx, at.x, at.y, at.z, ref -> true, store);
        } catch (Throwable t) {
            SafeLog.fine("Zone sound (" + soundEventId + ") failed: " + t.getMessage());
        }
    }

    /**
     * Safety cap on the arrow anchor lead, so even a very long estimated fall time can't
     * spawn arrows far ahead of their damage tick.
     */
    static final long MAX_ARROW_LEAD_MS = 2000L;

    /**
     * How long before their damage tick a volley's arrows spawn: the time
     * {@link ProjectileFallTime} estimates the arrow takes to fall from {@code skyHeight},
     * clamped by {@link #capArrowLead}.
     *
     * @param skyHeight descend height above the zone centre (blocks)
     * @param config    the resolved arrow projectile config (may be {@code null})
     * @return ms the wave's spawn leads the damage tick, capped at {@link #MAX_ARROW_LEAD_MS}
     */
    static long arrowLeadMs(double skyHeight, @Nullable ProjectileConfig config) {
        // The fall time depends on the projectile config, which may be null. The result is always
        // within [0, MAX_ARROW_LEAD_MS].
        return capArrowLead(ProjectileFallTime.millisToFall(skyHeight, config));
    }

    /** Pure clamp half of {@link #arrowLeadMs} — bounds a raw fall-time to [0, cap]. */
    static long capArrowLead(long rawFallMs) {
        // Example: a raw fall time of 3500 gives 2000, and -50 gives 0.
        return Math.min(MAX_ARROW_LEAD_MS, Math.max(0L, rawFallMs));
    }

    /**
     * Spawn {@code volleyArrowsPerTick} arrows pointing straight down from
     * {@code volleyArrowSkyHeight} above random floor points within the zone
     * radius.
     */
    private static void spawnVolleyArrows(@Nonnull ZoneEntry e) {
        // Both guards repeat checks already made at apply time, so this method can be called
        // without relying on the caller.
        if (e.volleyArrowsPerTick <= 0) return;
        ProjectileConfig cfg = e.volleyArrowConfig;
        if (cfg == null) return;
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        Vector3d downDir = new Vector3d(0.0, -1.0, 0.0);
        for (int i = 0; i < e.volleyArrowsPerTick; i++) {
            // Random floor point inside the zone radius — sqrt for uniform-disc distribution.
            double angle = rnd.nextDouble() * Math.PI * 2.0;
            // Without the square root, points would gather near the centre. With it, a value of
            // 0.25 maps to half the radius.
            double dist = Math.sqrt(rnd.nextDouble()) * e.radius;
            double dx = Math.cos(angle) * dist;
            double dz = Math.sin(angle) * dist;
            // Arrows start at a fixed height above the zone centre's Y, not above the ground at
            // each random point.
            Vector3d spawnPos = new Vector3d(
                e.center.x + dx,
                e.center.y + e.volleyArrowSkyHeight,
                e.center.z + dz);
            // Enqueue rather than spawn inline; the projectile queue spawns them later.
            try {
                // The spawn position and direction are passed with the source ref, which may be
                // null. A failed enqueue only loses that one arrow.
                AbilityProjectileQueue.getInstance()
                    .enqueue(e.sourceRef, cfg, spawnPos, downDir, e.sourcePlayerId);
            } catch (Throwable t) {
                SafeLog.fine("Volley arrow spawn failed: " + t.getMessage());
            }
        }
    }

    private static final class ZoneEntry {
        Vector3d center;
        double radius;
        long tickIntervalMs;
        int ticksRemaining;
        float damagePerTick;
        float healPerTick;
        String damageCauseAsset;
        boolean affectAllies;
        Ref<EntityStore> sourceRef;
        UUID sourcePlayerId;
        // Deferred origin identity, reinstalled at each tick.
        AbilityDamageOrigin.Payload origin;
        String tickParticleAsset;
        String tickSoundAsset;
        String impactParticleAsset;
        String impactSoundAsset;
        float impactParticleMaxSeconds;
        // Per-zone arrow-rain config resolved at spawn time. null = no volley for this
        // zone; volleyArrowsPerTick=0 also no-ops.
        ProjectileConfig volleyArrowConfig;
        int volleyArrowsPerTick;
        double volleyArrowSkyHeight;
        // The one-time landing moment (impactParticle + impactSound) plays on the first tick.
        boolean firstTickFired;
        // Damage cadence: nextTickAtMs starts at zoneStart+interval (the first tick is
        // not immediate) and advances by tickIntervalMs per tick.
        long nextTickAtMs;
        // Arrow-rain timing: a wave's arrows spawn the arrow lead before each damage tick
        // (at arrowAnchorMs) so they hit the floor as the damage lands. arrowFloorMs (the
        // zone start) delays any wave that would precede the zone start.
        long arrowAnchorMs;
        long arrowFloorMs;
        int arrowWavesRemaining;
    }
}
