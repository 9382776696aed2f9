/*
 * Queues ability projectiles from any caller and spawns them later, inside a world's tick, through
 * drainFrameOnce. Each request is filed under the world of its creator ref, and it can wait until
 * a due time. It can take the caster's position and aim at spawn time, or run a ray callback in
 * place of a projectile. Damaging spawns get a fresh UUID component and a TrackedProjectile stored
 * both in a per-world queue and in a UUID-keyed map. When the engine reports an impact,
 * resolveEngineImpact looks up that payload, applies damage and on-hit effects, plays impact
 * effects, and then either sends the projectile on to pierce or removes it. Each drain also sweeps
 * out entries that have expired.
 */
package com.eltavan.mmoskilltree.ability.effect;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.DespawnComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector.Selector;
import com.hypixel.hytale.server.core.modules.physics.component.Velocity;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;
import com.hypixel.hytale.server.core.modules.projectile.config.StandardPhysicsProvider;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.world.SoundUtil;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.HitResolver;
import com.eltavan.common.cast.ModelParticleService;
import com.eltavan.common.cast.WorldEvictors;
import com.eltavan.common.cast.WorldKeyedQueues;
import com.eltavan.mmoskilltree.ability.cast.MmoHitRequests;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageOrigin;
import com.eltavan.mmoskilltree.ability.damage.AbilityDamageUtil;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/** Spawns ability projectiles off the ECS tick, matches engine impacts, then damages + applies effects. */
public final class AbilityProjectileQueue {

    /**
     * Callback run at drain time in place of spawning a projectile; it receives the caster's eye
     * position and a copy of the head-rotation direction, both captured on that tick.
     */
    @FunctionalInterface
    public interface RayShot {
        void fire(@Nonnull Store<EntityStore> store,
                  @Nonnull Vector3d eye,
                  @Nonnull Vector3d aim);
    }

    /**
     * Wall-clock lifetime of a tracked payload, counted from the drain that spawned it; this is
     * 100 ms longer than the 3-second despawn set on the entity.
     */
    private static final long TRACK_MAX_LIFETIME_MS = 3100L;

    /**
     * Extra distance added to the damage radius when a piercing projectile is pushed past its hit
     * point.
     */
    private static final double PIERCE_ADVANCE_PADDING = 0.5;

    private static final AbilityProjectileQueue INSTANCE = new AbilityProjectileQueue();

    /**
     * Spawn requests per world; entries whose due time lies ahead are put back on each drain until
     * they are ready.
     */
    private final WorldKeyedQueues<PendingSpawn> pendingByWorld = new WorldKeyedQueues<>("ability-projectile-pending");
    /**
     * Damaging projectiles already spawned in each world, walked by sweepExpired and by
     * clearForPlayer.
     */
    private final WorldKeyedQueues<TrackedProjectile> trackedByWorld = new WorldKeyedQueues<>("ability-projectile-tracked");
    /**
     * Finds a payload from the UUID component on the impacting entity; this map is shared by all
     * worlds.
     */
    private final Map<UUID, TrackedProjectile> payloadsByProjectileUuid = new ConcurrentHashMap<>();

    private AbilityProjectileQueue() {}

    @Nonnull
    public static AbilityProjectileQueue getInstance() { return INSTANCE; }

    public void attachDrainer() {
        pendingByWorld.markDrainerAttached();
        trackedByWorld.markDrainerAttached();
    }

    /**
     * Cosmetic spawn: damage and radius are zero, so drainFrameOnce never tracks it and any impact
     * just removes the entity.
     */
    public void enqueue(@Nullable Ref<EntityStore> creatorRef,
                        @Nonnull ProjectileConfig config,
                        @Nonnull Vector3d position,
                        @Nonnull Vector3d direction,
                        @Nullable UUID sourcePlayerId) {
        enqueueWithDamage(creatorRef, config, position, direction, sourcePlayerId,
                0f, 0, null, null, null, null, null, 1, null, false);
    }

    /** Fire a cosmetic-only projectile after {@code delayMs} — no on-impact damage. */
    public void enqueueDelayed(@Nullable Ref<EntityStore> creatorRef,
                               @Nonnull ProjectileConfig config,
                               @Nonnull Vector3d position,
                               @Nonnull Vector3d direction,
                               @Nullable UUID sourcePlayerId,
                               long delayMs) {
        // A cosmetic-only spawn with no damage and no cause, so it is never tracked.
        PendingSpawn p = new PendingSpawn();
        p.creatorRef = creatorRef;
        p.config = config;
        p.position = new Vector3d(position);
        p.direction = new Vector3d(direction);
        p.sourcePlayerId = sourcePlayerId;
        p.damage = 0f;
        p.damageRadius = 0;
        p.cause = null;
        p.impactSoundEventId = null;
        p.impactParticleEventId = null;
        p.impactParticleMaxSeconds = null;
        p.onHit = null;
        p.pierceCount = 1;
        p.origin = null;
        // Negative delays are clamped to zero, so the spawn is due on the next drain.
        p.spawnAtMs = System.currentTimeMillis() + Math.max(0L, delayMs);
        offerPending(p);
    }

    /**
     * Passes one pierce and no particle, on-hit, origin or ground anchor; tracking still needs a
     * positive radius and a non-null cause.
     */
    public void enqueueWithDamage(@Nullable Ref<EntityStore> creatorRef,
                                  @Nonnull ProjectileConfig config,
                                  @Nonnull Vector3d position,
                                  @Nonnull Vector3d direction,
                                  @Nullable UUID sourcePlayerId,
                                  float damage,
                                  double damageRadius,
                                  @Nullable DamageCause cause,
                                  @Nullable String impactSoundEventId) {
        enqueueWithDamage(creatorRef, config, position, direction, sourcePlayerId,
                damage, damageRadius, cause, impactSoundEventId, null, null, null, 1, null, false);
    }

    public void enqueueWithDamage(@Nullable Ref<EntityStore> creatorRef,
                                  @Nonnull ProjectileConfig config,
                                  @Nonnull Vector3d position,
                                  @Nonnull Vector3d direction,
                                  @Nullable UUID sourcePlayerId,
                                  float damage,
                                  double damageRadius,
                                  @Nullable DamageCause cause,
                                  @Nullable String impactSoundEventId,
                                  @Nullable BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHit,
                                  int pierceCount) {
        enqueueWithDamage(creatorRef, config, position, direction, sourcePlayerId,
                damage, damageRadius, cause, impactSoundEventId, null, null, onHit,
                pierceCount, null, false);
    }

    /**
     * Full form; the other damaging overloads call this one. Position and direction are copied, so
     * later changes by the caller have no effect. spawnAtMs keeps its default of 0, so the spawn
     * is ready on the next drain.
     */
    public void enqueueWithDamage(@Nullable Ref<EntityStore> creatorRef,
                                  @Nonnull ProjectileConfig config,
                                  @Nonnull Vector3d position,
                                  @Nonnull Vector3d direction,
                                  @Nullable UUID sourcePlayerId,
                                  float damage,
                                  double damageRadius,
                                  @Nullable DamageCause cause,
                                  @Nullable String impactSoundEventId,
                                  @Nullable String impactParticleEventId,
                                  @Nullable Float impactParticleMaxSeconds,
                                  @Nullable BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHit,
                                  int pierceCount,
                                  @Nullable AbilityDamageOrigin.Payload origin,
                                  boolean impactGroundAnchor) {
        PendingSpawn p = new PendingSpawn();
        p.impactGroundAnchor = impactGroundAnchor;
        p.creatorRef = creatorRef;
        p.config = config;
        p.position = new Vector3d(position);
        p.direction = new Vector3d(direction);
        p.sourcePlayerId = sourcePlayerId;
        p.damage = damage;
        p.damageRadius = damageRadius;
        p.cause = cause;
        p.impactSoundEventId = impactSoundEventId;
        p.impactParticleEventId = impactParticleEventId;
        p.impactParticleMaxSeconds = impactParticleMaxSeconds;
        p.onHit = onHit;
        // Counts of zero or less become one, so each tracked projectile can hit at least one
        // victim.
        p.pierceCount = Math.max(1, pierceCount);
        p.origin = origin;
        offerPending(p);
    }

    /**
     * Spawns after a delay from wherever the caster then stands and looks. Position and direction
     * are set here but overwritten in drainFrameOnce, from the caster's transform plus 1.2 and
     * from its head rotation. The launch sound plays at that recaptured spot.
     */
    public void enqueueWithDamageDelayedFromCaster(@Nonnull Ref<EntityStore> casterRef,
                                                   @Nonnull ProjectileConfig config,
                                                   @Nullable UUID sourcePlayerId,
                                                   float damage,
                                                   double damageRadius,
                                                   @Nullable DamageCause cause,
                                                   @Nullable String launchSoundEventId,
                                                   @Nullable String impactSoundEventId,
                                                   @Nullable String impactParticleEventId,
                                                   @Nullable Float impactParticleMaxSeconds,
                                                   @Nullable BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHit,
                                                   int pierceCount,
                                                   @Nullable AbilityDamageOrigin.Payload origin,
                                                   long delayMs,
                                                   boolean impactGroundAnchor) {
        PendingSpawn p = new PendingSpawn();
        p.impactGroundAnchor = impactGroundAnchor;
        p.creatorRef = casterRef;
        p.config = config;
        p.position = new Vector3d(0, 0, 0);
        p.direction = new Vector3d(0, 0, 1);
        p.sourcePlayerId = sourcePlayerId;
        p.damage = damage;
        p.damageRadius = damageRadius;
        p.cause = cause;
        p.impactSoundEventId = impactSoundEventId;
        p.impactParticleEventId = impactParticleEventId;
        p.impactParticleMaxSeconds = impactParticleMaxSeconds;
        p.onHit = onHit;
        p.pierceCount = Math.max(1, pierceCount);
        p.origin = origin;
        p.spawnAtMs = System.currentTimeMillis() + Math.max(0L, delayMs);
        p.recaptureFromCaster = true;
        p.casterRefForRecapture = casterRef;
        p.launchSoundEventId = launchSoundEventId;
        offerPending(p);
    }

    /**
     * Runs the ray callback after the delay, aimed from the caster's position raised by eyeHeight.
     * No ProjectileConfig is set, because the drain hands ray requests to fireDeferredRay and
     * never spawns an entity for them.
     */
    public void enqueueRaycastDelayedFromCaster(@Nonnull Ref<EntityStore> casterRef,
                                                @Nullable UUID sourcePlayerId,
                                                double eyeHeight,
                                                long delayMs,
                                                @Nonnull RayShot shot) {
        PendingSpawn p = new PendingSpawn();
        p.creatorRef = casterRef;
        p.casterRefForRecapture = casterRef;
        p.sourcePlayerId = sourcePlayerId;
        p.rayShot = shot;
        p.rayEyeHeight = eyeHeight;
        p.spawnAtMs = System.currentTimeMillis() + Math.max(0L, delayMs);
        offerPending(p);
    }

    /**
     * Requests with no creator ref are dropped after a log, since the world queue is chosen from
     * that ref.
     */
    private void offerPending(@Nonnull PendingSpawn p) {
        if (p.creatorRef == null) {
            SafeLog.fine("Projectile enqueue skipped: no creator ref to resolve a world");
            return;
        }
        World world = WorldEvictors.worldOf(p.creatorRef);
        pendingByWorld.queueFor(world).offer(p);
    }

    /**
     * Must run on the world's tick with that world's store and command buffer. It splits the
     * pending queue into ready and deferred entries, spawns the ready ones, registers the damaging
     * ones, and then sweeps expired payloads. The sweep runs even when nothing was pending.
     */
    public void drainFrameOnce(@Nonnull World world,
                               @Nonnull Store<EntityStore> store,
                               @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        final long now = System.currentTimeMillis();
        ConcurrentLinkedQueue<PendingSpawn> pending = pendingByWorld.peek(world);
        if (pending != null && !pending.isEmpty()) {
            ArrayList<PendingSpawn> ready = new ArrayList<>();
            ArrayList<PendingSpawn> defer = new ArrayList<>();
            PendingSpawn drained;
            // Everything is polled first and deferred entries are offered back only afterwards;
            // offering them back inside the loop would let poll return them again and never end.
            while ((drained = pending.poll()) != null) {
                if (drained.spawnAtMs > now) {
                    defer.add(drained);
                } else {
                    ready.add(drained);
                }
            }
            for (PendingSpawn d : defer) {
                pending.offer(d);
            }

            // Each spawn has its own try block, so one failure is logged and the rest of the batch
            // still spawns.
            for (PendingSpawn p : ready) {
                try {
                    if (p.rayShot != null) {
                        fireDeferredRay(store, p);
                        continue;
                    }
                    // A caster that is gone or lacks a transform or head rotation drops the
                    // request without spawning.
                    if (p.recaptureFromCaster && p.casterRefForRecapture != null) {
                        if (!p.casterRefForRecapture.isValid()) continue;
                        TransformComponent tc = store.getComponent(
                                p.casterRefForRecapture, TransformComponent.getComponentType());
                        HeadRotation hr = store.getComponent(
                                p.casterRefForRecapture, HeadRotation.getComponentType());
                        if (tc == null || hr == null) continue;
                        Vector3d basePos = tc.getPosition();
                        p.position = new Vector3d(basePos.x, basePos.y + 1.2, basePos.z);
                        p.direction = new Vector3d(hr.getDirection());
                        if (p.launchSoundEventId != null) {
                            playImpactSound(store, p.launchSoundEventId, p.position);
                        }
                    }
                    Vector3d launchDirection = new Vector3d(p.direction);
                    // A copy of the direction is passed, so the launchVelocity computed below uses
                    // the direction as it was at launch.
                    Ref<EntityStore> projectileRef = ProjectileModule.get().spawnProjectile(
                            p.creatorRef, commandBuffer, p.config, p.position, launchDirection);

                    // A random UUID is put on the entity because resolveEngineImpact maps an
                    // impact back to its payload only through this component.
                    UUID projectileUuid = UUID.randomUUID();
                    commandBuffer.putComponent(projectileRef,
                            UUIDComponent.getComponentType(),
                            new UUIDComponent(projectileUuid));

                    TimeResource time = (TimeResource) ((Object) commandBuffer.getResource(
                            TimeResource.getResourceType()));
                    commandBuffer.putComponent(
                            projectileRef,
                            DespawnComponent.getComponentType(),
                            DespawnComponent.despawnInSeconds(time, 3.0f));

                    // Only projectiles that carry damage or an on-hit effect, with a positive
                    // radius and a cause, are tracked. For example, damage 5 with radius 0 stays
                    // untracked and its impact deals no payload.
                    if ((p.damage > 0f || p.onHit != null) && p.damageRadius > 0 && p.cause != null) {
                        TrackedProjectile t = new TrackedProjectile();
                        t.projectileUuid = projectileUuid;
                        t.projectileRef = projectileRef;
                        t.sourceRef = p.creatorRef;
                        t.sourcePlayerId = p.sourcePlayerId;
                        t.damage = p.damage;
                        t.damageRadius = p.damageRadius;
                        t.cause = p.cause;
                        t.impactSoundEventId = p.impactSoundEventId;
                        t.impactParticleEventId = p.impactParticleEventId;
                        t.impactParticleMaxSeconds = p.impactParticleMaxSeconds;
                        t.onHit = p.onHit;
                        t.pierceRemaining = p.pierceCount;
                        t.origin = p.origin;
                        t.impactGroundAnchor = p.impactGroundAnchor;
                        // Initial velocity, equal to direction times launch force; continueFlight
                        // falls back to it when the live velocity has dropped to about zero.
                        t.launchVelocity = new Vector3d(launchDirection)
                                .mul(p.config.getLaunchForce());
                        t.expiryMs = now + TRACK_MAX_LIFETIME_MS;
                        payloadsByProjectileUuid.put(projectileUuid, t);
                        trackedByWorld.queueFor(world).offer(t);
                    }
                } catch (Throwable th) {
                    SafeLog.warn("Projectile spawn failed for ability: " + th.getMessage());
                }
            }
        }

        sweepExpired(world, store, now);
    }

    /**
     * Drops the shot when the caster is invalid or has no transform or head rotation. Otherwise it
     * fires from the transform position raised by rayEyeHeight.
     */
    private static void fireDeferredRay(@Nonnull Store<EntityStore> store, @Nonnull PendingSpawn p) {
        Ref<EntityStore> caster = p.casterRefForRecapture;
        RayShot shot = p.rayShot;
        if (caster == null || shot == null || !caster.isValid()) return;
        TransformComponent tc = store.getComponent(
                caster, TransformComponent.getComponentType());
        HeadRotation hr = store.getComponent(
                caster, HeadRotation.getComponentType());
        if (tc == null || hr == null) return;
        Vector3d basePos = tc.getPosition();
        shot.fire(store, new Vector3d(basePos.x, basePos.y + p.rayEyeHeight, basePos.z),
                new Vector3d(hr.getDirection()));
    }

    /**
     * Expired payloads are first dropped from the shared map for every world, then this world's
     * queue is walked.
     */
    private void sweepExpired(@Nonnull World world,
                              @Nonnull Store<EntityStore> store,
                              long now) {
        payloadsByProjectileUuid.values().removeIf(t -> now > t.expiryMs);
        ConcurrentLinkedQueue<TrackedProjectile> tracked = trackedByWorld.peek(world);
        if (tracked == null || tracked.isEmpty()) return;
        Iterator<TrackedProjectile> it = tracked.iterator();
        while (it.hasNext()) {
            TrackedProjectile t = it.next();
            try {
                // A null ref or a passed expiry ends tracking; the UUID mapping goes too, so a
                // later impact finds no payload.
                if (t.projectileRef == null || now > t.expiryMs) {
                    unregister(t);
                    it.remove();
                    continue;
                }
                // Invalid refs are kept until expiry; only valid entities missing a transform are dropped.
                if (t.projectileRef.isValid()
                        && store.getComponent(t.projectileRef, TransformComponent.getComponentType()) == null) {
                    unregister(t);
                    it.remove();
                }
            } catch (Throwable th) {
                SafeLog.fine("Projectile sweep failed: " + th.getMessage());
                unregister(t);
                it.remove();
            }
        }
    }

    /**
     * Only the UUID map entry is removed; callers take the entry out of the per-world queue
     * themselves.
     */
    private void unregister(@Nonnull TrackedProjectile t) {
        if (t.projectileUuid != null) payloadsByProjectileUuid.remove(t.projectileUuid);
    }

    /**
     * Returns false only when the projectile ref is already invalid; every other case counts as
     * handled. An untracked projectile is removed without damage or effects. A tracked one hits
     * either the engine-reported target, if valid, or the nearest eligible entity within
     * damageRadius of the hit position. Impact effects play whether or not anything was hit.
     */
    public boolean resolveEngineImpact(@Nonnull Store<EntityStore> store,
                                       @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                       @Nonnull Ref<EntityStore> projectileRef,
                                       @Nullable Ref<EntityStore> targetRef,
                                       @Nullable Vector3d hitLocation) {
        if (!projectileRef.isValid()) return false;
        UUIDComponent uuid = store.getComponent(
                projectileRef, UUIDComponent.getComponentType());
        TrackedProjectile t = uuid != null ? payloadsByProjectileUuid.get(uuid.getUuid()) : null;

        // Without a reported location the projectile's own position is used; if that is missing
        // too, hitPos is null, which skips the proximity search and the impact effects.
        Vector3d hitPos = hitLocation != null ? new Vector3d(hitLocation) : positionOf(store, projectileRef);

        if (t == null) {
            commandBuffer.removeEntity(projectileRef, RemoveReason.REMOVE);
            return true;
        }

        Ref<EntityStore> victim = (targetRef != null && targetRef.isValid())
                ? targetRef : nearestVictim(store, t, hitPos);

        boolean pierced = false;
        if (victim != null) {
            boolean applied = applyPayload(store, commandBuffer, t, victim, hitPos);
            // Piercing needs a directly reported target and a count left after the decrement. With
            // pierceCount 3, the first hit leaves 2 and flight continues, the second leaves 1, and
            // the third leaves 0, so the projectile is removed. A victim found by proximity never
            // pierces.
            pierced = applied && targetRef != null && t.pierceRemaining > 0;
        }

        if (hitPos != null) {
            // Ground anchoring keeps the hit's x and z but takes y from the victim's transform, so
            // effects sit at the victim's feet.
            Vector3d fxPos = (t.impactGroundAnchor && victim != null)
                    ? groundAnchored(store, victim, hitPos) : hitPos;
            playImpactAt(store, t.impactSoundEventId, t.impactParticleEventId, fxPos,
                    t.impactParticleMaxSeconds != null ? t.impactParticleMaxSeconds : 4f);
        }

        // When the flight can't be continued, for example because physics or velocity components
        // are missing, the projectile falls through and is removed like one that did not pierce.
        if (pierced && continueFlight(commandBuffer, projectileRef, t, hitPos)) {
            return true;
        }

        unregister(t);
        commandBuffer.removeEntity(projectileRef, RemoveReason.REMOVE);
        return true;
    }

    /**
     * Returns true only when the hit was applied, and only then spends one pierce. The victim's
     * index is recorded before applyHit runs, so a failed hit still marks that entity and it won't
     * be hit again by this projectile.
     */
    private boolean applyPayload(@Nonnull Store<EntityStore> store,
                                 @Nonnull CommandBuffer<EntityStore> commandBuffer,
                                 @Nonnull TrackedProjectile t,
                                 @Nonnull Ref<EntityStore> victim,
                                 @Nullable Vector3d hitPos) {
        long victimIdx = victim.getIndex();
        if (t.pierceRemaining <= 0 || !t.alreadyHit.add(victimIdx)) {
            return false;
        }
        // Damage is credited to the source entity only while its ref is valid; otherwise
        // NULL_SOURCE is used.
        Damage.Source src = (t.sourceRef != null && t.sourceRef.isValid())
                ? new Damage.EntitySource(t.sourceRef) : Damage.NULL_SOURCE;
        // When damage is zero and an on-hit effect exists, a no-op sink drops the damage write so
        // that only the on-hit runs. Any other tracked payload goes through the buffered
        // command-buffer sink.
        HitResolver.DamageSink sink = (t.damage > 0f || t.onHit == null)
                ? MmoHitRequests.bufferedSink(commandBuffer)
                : (sinkTarget, sinkSource, sinkCause, sinkAmount) -> { /* on-hit-only: no-op */ };
        HitResolver.HitRequest req = HitResolver.HitRequest.builder()
                .sink(sink)
                .source(src)
                .cause(t.cause)
                .amount(t.damage)
                .originDecorator(MmoHitRequests.origin(t.origin))
                .onHit(t.onHit)
                .failLabel("Projectile")
                .warnOnDamageFailure(true)
                .build();
        if (!HitResolver.applyHit(store, req, victim, hitPos)) {
            return false;
        }
        t.pierceRemaining--;
        return true;
    }

    /**
     * Picks the candidate closest to hitPos within damageRadius by comparing squared distances. It
     * skips the source entity, victims this projectile has already hit, and entities whose max
     * health can't be read. It returns null when there is no hitPos, no positive radius, or no
     * match.
     */
    @Nullable
    private static Ref<EntityStore> nearestVictim(@Nonnull Store<EntityStore> store,
                                                  @Nonnull TrackedProjectile t,
                                                  @Nullable Vector3d hitPos) {
        if (hitPos == null || t.damageRadius <= 0) return null;
        // -1 is used when the source is gone, so the source filter then excludes nothing by index.
        final long sourceIdx = (t.sourceRef != null && t.sourceRef.isValid())
                ? t.sourceRef.getIndex() : -1L;
        // The callback can't reassign locals, so the best ref and its distance live in an
        // AtomicReference and a one-element array.
        AtomicReference<Ref<EntityStore>> best = new AtomicReference<>();
        final double[] bestDistSq = {Double.MAX_VALUE};
        Selector.selectNearbyEntities(store, hitPos, t.damageRadius, candidate -> {
            Vector3d pos = positionOf(store, candidate);
            if (pos == null) return;
            double distSq = pos.distanceSquared(hitPos);
            if (distSq < bestDistSq[0]) {
                bestDistSq[0] = distSq;
                best.set(candidate);
            }
        }, candidate -> {
            long idx = candidate.getIndex();
            return idx != sourceIdx
                    && !t.alreadyHit.contains(idx)
                    && AbilityDamageUtil.readMaxHealth(store, candidate) != null;
        });
        return best.get();
    }

    /**
     * Moves the projectile along its velocity direction by damageRadius plus padding from the hit
     * point. With radius 1.5 the step is 2.0 blocks, which puts it outside the damage sphere
     * around that point. It then restores the velocity and sets the physics state to active.
     * Returns false, so the caller removes the entity, when a component is missing, when both the
     * live and launch velocity are about zero, or when anything throws.
     */
    private static boolean continueFlight(@Nonnull CommandBuffer<EntityStore> commandBuffer,
                                          @Nonnull Ref<EntityStore> projectileRef,
                                          @Nonnull TrackedProjectile t,
                                          @Nullable Vector3d hitPos) {
        try {
            StandardPhysicsProvider physics = commandBuffer.getComponent(
                    projectileRef, StandardPhysicsProvider.getComponentType());
            TransformComponent transform = commandBuffer.getComponent(
                    projectileRef, TransformComponent.getComponentType());
            Velocity velocity = commandBuffer.getComponent(
                    projectileRef, Velocity.getComponentType());
            if (physics == null || transform == null || velocity == null) return false;

            Vector3d live = new Vector3d(velocity.getVelocity());
            // A velocity whose squared length is below 1e-6 counts as stopped, and the recorded
            // launch velocity replaces it.
            if (live.lengthSquared() < 1e-6) {
                if (t.launchVelocity == null || t.launchVelocity.lengthSquared() < 1e-6) return false;
                live.set(t.launchVelocity);
            }
            Vector3d from = hitPos != null ? new Vector3d(hitPos) : new Vector3d(transform.getPosition());
            Vector3d step = new Vector3d(live).normalize().mul(t.damageRadius + PIERCE_ADVANCE_PADDING);
            transform.setPosition(from.add(step));
            velocity.set(live);
            physics.setState(StandardPhysicsProvider.STATE.ACTIVE);
            return true;
        } catch (Throwable th) {
            SafeLog.fine("Projectile pierce continuation failed: " + th.getMessage());
            return false;
        }
    }

    /**
     * Returns a copy, so callers can change it without moving the entity; it is null for an
     * invalid ref or a missing transform.
     */
    @Nullable
    private static Vector3d positionOf(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref) {
        if (!ref.isValid()) return null;
        TransformComponent transform = store.getComponent(
                ref, TransformComponent.getComponentType());
        return transform != null ? new Vector3d(transform.getPosition()) : null;
    }

    /**
     * Uses a particle lifetime of 4 seconds, the same default resolveEngineImpact applies when a
     * payload has none.
     */
    public static void playImpactAt(@Nonnull Store<EntityStore> store,
                                    @Nullable String soundEventId,
                                    @Nullable String particleEventId,
                                    @Nonnull Vector3d position) {
        playImpactAt(store, soundEventId, particleEventId, position, 4f);
    }

    /**
     * Sound and particle are each optional; a null sound id is skipped here, and the particle id
     * is passed on unchanged.
     */
    public static void playImpactAt(@Nonnull Store<EntityStore> store,
                                    @Nullable String soundEventId,
                                    @Nullable String particleEventId,
                                    @Nonnull Vector3d position,
                                    float particleMaxSeconds) {
        playImpactSound(store, soundEventId, position);
        ModelParticleService.spawnAt(store, particleEventId, position, particleMaxSeconds);
    }

    @Nonnull
    private static Vector3d groundAnchored(@Nonnull Store<EntityStore> store,
                                           @Nonnull Ref<EntityStore> victim,
                                           @Nonnull Vector3d hitPos) {
        Vector3d feet = positionOf(store, victim);
        return feet != null ? new Vector3d(hitPos.x, feet.y, hitPos.z) : hitPos;
    }

    /**
     * A sound id missing from the asset map, which signals with Integer.MIN_VALUE, is skipped. The
     * listener filter accepts every entity. Failures are only logged, so a bad sound never
     * interrupts an impact or a spawn.
     */
    private static void playImpactSound(@Nonnull Store<EntityStore> store,
                                        @Nullable String soundEventId,
                                        @Nonnull Vector3d position) {
        if (soundEventId == null) return;
        try {
            int idx = SoundEvent.getAssetMap().getIndex(soundEventId);
            if (idx == Integer.MIN_VALUE) return;
            SoundUtil.playSoundEvent3d(idx,
                    position.x, position.y, position.z,
                    ref -> true, store);
        } catch (Throwable t) {
            SafeLog.fine("Impact sound (" + soundEventId + ") failed: " + t.getMessage());
        }
    }

    /**
     * Drops a player's pending requests and tracked payloads in every world. Projectiles already
     * spawned stay in flight, and because their payload is gone, an impact removes them without
     * damage.
     */
    public void clearForPlayer(@Nullable UUID sourcePlayerId) {
        if (sourcePlayerId == null) return;
        for (ConcurrentLinkedQueue<PendingSpawn> q : pendingByWorld.values()) {
            q.removeIf(p -> sourcePlayerId.equals(p.sourcePlayerId));
        }
        for (ConcurrentLinkedQueue<TrackedProjectile> q : trackedByWorld.values()) {
            q.removeIf(t -> {
                boolean owned = sourcePlayerId.equals(t.sourcePlayerId);
                if (owned) unregister(t);
                return owned;
            });
        }
    }

    /**
     * Summed from concurrent queues without a lock, so the total can be out of date while other
     * threads enqueue or drain.
     */
    public int pendingCount() {
        int n = 0;
        for (ConcurrentLinkedQueue<PendingSpawn> q : pendingByWorld.values()) n += q.size();
        return n;
    }

    public int trackedCount() {
        int n = 0;
        for (ConcurrentLinkedQueue<TrackedProjectile> q : trackedByWorld.values()) n += q.size();
        return n;
    }

    /**
     * One queued request; a non-null rayShot marks it as a ray request, and recaptureFromCaster
     * marks a projectile aimed from the caster at drain time.
     */
    private static final class PendingSpawn {
        @Nullable Ref<EntityStore> creatorRef;
        ProjectileConfig config;
        Vector3d position;
        Vector3d direction;
        @Nullable UUID sourcePlayerId;
        float damage;
        double damageRadius;
        @Nullable DamageCause cause;
        @Nullable String impactSoundEventId;
        @Nullable String impactParticleEventId;
        @Nullable Float impactParticleMaxSeconds;
        @Nullable BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHit;
        int pierceCount = 1;
        @Nullable AbilityDamageOrigin.Payload origin;
        boolean impactGroundAnchor = false;
        /**
         * Wall-clock time at which the request becomes ready; 0 means ready on the next drain.
         */
        long spawnAtMs = 0L;
        boolean recaptureFromCaster = false;
        @Nullable Ref<EntityStore> casterRefForRecapture;
        @Nullable String launchSoundEventId;
        @Nullable RayShot rayShot;
        double rayEyeHeight = 0.0;
    }

    /**
     * Impact payload for one spawned projectile, looked up by projectileUuid.
     */
    private static final class TrackedProjectile {
        @Nullable UUID projectileUuid;
        Ref<EntityStore> projectileRef;
        @Nullable Ref<EntityStore> sourceRef;
        @Nullable UUID sourcePlayerId;
        float damage;
        double damageRadius;
        DamageCause cause;
        @Nullable String impactSoundEventId;
        @Nullable String impactParticleEventId;
        @Nullable Float impactParticleMaxSeconds;
        @Nullable BiConsumer<Store<EntityStore>, Ref<EntityStore>> onHit;
        /**
         * Victims this projectile may still damage; it goes down by one on each hit applied.
         */
        int pierceRemaining = 1;
        @Nullable AbilityDamageOrigin.Payload origin;
        boolean impactGroundAnchor = false;
        @Nullable Vector3d launchVelocity;
        /**
         * Entity indexes already damaged by this projectile, so neither a repeat impact nor the
         * proximity search hits the same entity twice.
         */
        final Set<Long> alreadyHit = new HashSet<>();
        long expiryMs;
    }
}
