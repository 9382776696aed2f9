package com.eltavan.mmoskilltree.ability.effect;

import com.hypixel.hytale.builtin.deployables.DeployablesUtils;
import com.hypixel.hytale.builtin.deployables.config.DeployableConfig;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.WorldKeyedQueues;
import com.eltavan.mmoskilltree.ability.damage.DeployableAttribution;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Deferred spawn-and-bind queue for ability-summoned world deployables.
 *
 * <p>Each frame {@link #drainFrameOnce} does two ordered steps per world:</p>
 * <ol>
 *   <li>Resolve every {@link AwaitingAttribution} record first: once the spawned entity's Ref
 *       is valid, its {@link UUIDComponent} UUID is recorded in {@link DeployableAttribution}.
 *       A record whose Ref stays invalid is retried for a bounded number of frames and then
 *       dropped.</li>
 *   <li>Then spawn the frame's queued requests through the {@link CommandBuffer}, queueing
 *       each new spawn for attribution with a TTL of the deployable's live duration plus
 *       slack.</li>
 * </ol>
 */
public final class AbilityDeployableQueue {

    private static final AbilityDeployableQueue INSTANCE = new AbilityDeployableQueue();

    /** Slack added to a deployable's live duration for its attribution TTL. */
    private static final long ATTRIBUTION_SLACK_MS = 10_000L;

    /** Frames to wait for a spawned deployable's Ref to become valid. */
    private static final int MAX_ATTRIBUTION_ATTEMPTS = 5;

    private final WorldKeyedQueues<SpawnRequest> pendingSpawns =
            new WorldKeyedQueues<>("ability-deployable-spawn");
    private final WorldKeyedQueues<AwaitingAttribution> pendingAttribution =
            new WorldKeyedQueues<>("ability-deployable-attribution");

    private AbilityDeployableQueue() {
    }

    @Nonnull
    public static AbilityDeployableQueue getInstance() {
        return INSTANCE;
    }

    /** Mark both queues as having a drainer attached. */
    public void attachDrainer() {
        pendingSpawns.markDrainerAttached();
        pendingAttribution.markDrainerAttached();
    }

    /** Queue one deployable spawn for the given world; it is spawned on the next drain. */
    public void enqueueSpawn(@Nonnull World world, @Nonnull DeployableConfig config,
                             @Nonnull Ref<EntityStore> casterRef, @Nonnull String abilityId,
                             @Nonnull List<String> xpSkills, @Nonnull Vector3d position,
                             @Nonnull Rotation3f rotation, @Nonnull String spawnFace) {
        pendingSpawns.queueFor(world).offer(new SpawnRequest(config, casterRef, abilityId,
                List.copyOf(xpSkills), position, rotation, spawnFace));
    }

    /** One frame pass for the given world. */
    public void drainFrameOnce(@Nonnull World world, @Nonnull Store<EntityStore> store,
                               @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        // Expired tags are dropped once per frame before new ones are recorded.
        DeployableAttribution.getInstance().pruneExpired();
        // Resolve before spawning, so this frame's spawns are attributed on a later frame.
        resolveAttribution(world, store);
        spawnQueued(world, store, commandBuffer);
    }

    /** Diagnostic count: pending spawns plus spawns awaiting attribution. */
    public int pendingCount() {
        return pendingSpawns.totalSize() + pendingAttribution.totalSize();
    }

    private void resolveAttribution(@Nonnull World world,
                                    @Nonnull Store<EntityStore> store) {
        ConcurrentLinkedQueue<AwaitingAttribution> awaiting = pendingAttribution.peek(world);
        if (awaiting == null || awaiting.isEmpty()) {
            return;
        }
        Iterator<AwaitingAttribution> it = awaiting.iterator();
        while (it.hasNext()) {
            AwaitingAttribution a = it.next();
            // An invalid Ref costs one attempt; after MAX_ATTRIBUTION_ATTEMPTS (5) frames the
            // record is dropped with a warning instead of staying queued forever.
            if (!a.ref.isValid()) {
                a.attempts++;
                if (a.attempts >= MAX_ATTRIBUTION_ATTEMPTS) {
                    SafeLog.warn("Deployable spawned by ability '" + a.abilityId
                            + "' never resolved a valid Ref after "
                            + MAX_ATTRIBUTION_ATTEMPTS
                            + " frames - dropping its attribution entry");
                    it.remove();
                }
                continue;
            }
            try {
                UUIDComponent uuidComp = store.getComponent(a.ref,
                        UUIDComponent.getComponentType());
                // Without a UUID the deployable cannot be tagged, and the record is still removed
                // below.
                if (uuidComp != null) {
                    DeployableAttribution.getInstance().record(uuidComp.getUuid(),
                            a.abilityId, a.xpSkills, a.ttlMs);
                }
            } catch (Throwable t) {
                SafeLog.fine("Deployable attribution resolve failed for ability '"
                        + a.abilityId + "': " + t.getMessage());
            }
            // Every record with a valid Ref is removed after one try, whether or not recording
            // succeeded.
            it.remove();
        }
    }

    private void spawnQueued(@Nonnull World world, @Nonnull Store<EntityStore> store,
                             @Nonnull CommandBuffer<EntityStore> commandBuffer) {
        ConcurrentLinkedQueue<SpawnRequest> spawns = pendingSpawns.peek(world);
        if (spawns == null || spawns.isEmpty()) {
            return;
        }
        SpawnRequest req;
        // Polls until the queue is empty, including requests offered while this loop runs.
        while ((req = spawns.poll()) != null) {
            if (!req.casterRef.isValid()) {
                continue; // caster left since the effect fired - skip (no orphan deployable)
            }
            try {
                // Spawning goes through the command buffer, so the returned Ref is resolved on a
                // later frame.
                Ref<EntityStore> deployableRef = DeployablesUtils.spawnDeployable(
                        commandBuffer, store, req.config, req.casterRef,
                        req.position, req.rotation, req.spawnFace);
                // Recorded later by resolveAttribution once the new entity's Ref is valid.
                long ttlMs = req.config.getLiveDurationInMillis() + ATTRIBUTION_SLACK_MS;
                pendingAttribution.queueFor(world).offer(new AwaitingAttribution(
                        deployableRef, req.abilityId, req.xpSkills, ttlMs));
            } catch (Throwable t) {
                // A failed spawn queues no attribution; the request is already polled and is not
                // retried.
                SafeLog.warn("Deployable spawn failed for ability '" + req.abilityId
                        + "': " + t.getMessage());
            }
        }
    }

    private static final class SpawnRequest {
        final DeployableConfig config;
        final Ref<EntityStore> casterRef;
        final String abilityId;
        final List<String> xpSkills;
        final Vector3d position;
        final Rotation3f rotation;
        final String spawnFace;

        SpawnRequest(@Nonnull DeployableConfig config, @Nonnull Ref<EntityStore> casterRef,
                     @Nonnull String abilityId, @Nonnull List<String> xpSkills,
                     @Nonnull Vector3d position, @Nonnull Rotation3f rotation,
                     @Nonnull String spawnFace) {
            this.config = config;
            this.casterRef = casterRef;
            this.abilityId = abilityId;
            this.xpSkills = xpSkills;
            this.position = position;
            this.rotation = rotation;
            this.spawnFace = spawnFace;
        }
    }

    private static final class AwaitingAttribution {
        final Ref<EntityStore> ref;
        final String abilityId;
        final List<String> xpSkills;
        final long ttlMs;
        /**
         * Frames spent waiting for a valid Ref; compared with MAX_ATTRIBUTION_ATTEMPTS.
         */
        int attempts;

        AwaitingAttribution(@Nonnull Ref<EntityStore> ref, @Nonnull String abilityId,
                            @Nonnull List<String> xpSkills, long ttlMs) {
            this.ref = ref;
            this.abilityId = abilityId;
            this.xpSkills = xpSkills;
            this.ttlMs = ttlMs;
        }
    }
}
