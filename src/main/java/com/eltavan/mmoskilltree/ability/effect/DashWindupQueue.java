package com.eltavan.mmoskilltree.ability.effect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.WorldEvictors;
import com.eltavan.common.cast.WorldKeyedQueues;
import com.eltavan.mmoskilltree.util.SafeLog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * Delayed-fire queue for DASH verbs with a windup delay.
 *
 * <p><b>Per-world</b> (via {@link WorldKeyedQueues}): entries are bucketed by the
 * caster's world at {@link #enqueue} and drained per world through {@link #drainFrameOnce}.</p>
 *
 * <p>Each drain fires entries whose {@code fireAtMs <= System.currentTimeMillis()} in arrival
 * order; entries not yet due are put back.</p>
 */
public final class DashWindupQueue {
    /** Per-world pending dash impulses. */
    private final WorldKeyedQueues<PendingDash> pendingByWorld = new WorldKeyedQueues<>("dash-windup");

    private static final DashWindupQueue INSTANCE = new DashWindupQueue();

    private DashWindupQueue() { }

    @Nonnull
    public static DashWindupQueue getInstance() { return INSTANCE; }

    /** Marks the per-world drainer as attached on the underlying queues. */
    public void attachDrainer() {
        pendingByWorld.markDrainerAttached();
    }

    /**
     * Schedule a dash to fire after {@code delayMs} has elapsed on the caster's world.
     * The {@code onFire} callback runs once the deadline is reached.
     */
    public void enqueue(@Nonnull Ref<EntityStore> casterRef,
                        long delayMs,
                        @Nonnull Consumer<Store<EntityStore>> onFire) {
        PendingDash p = new PendingDash();
        p.casterRef = casterRef;
        // Negative delays are clamped to zero, so the dash fires on the next drain.
        p.fireAtMs = System.currentTimeMillis() + Math.max(0L, delayMs);
        p.onFire = onFire;
        // The world is fixed at enqueue time; if the caster later changes world, the drain for the
        // new world never sees this entry.
        World world = WorldEvictors.worldOf(casterRef);
        // Bucket onto the caster's world; validity is checked in drainFrameOnce.
        pendingByWorld.queueFor(world).offer(p);
    }

    /**
     * Drain tick for {@code world}. Only entries owned by this world are processed; due
     * entries whose caster is still valid in {@code store} get {@code onFire} called with it.
     */
    public void drainFrameOnce(@Nonnull World world, @Nonnull Store<EntityStore> store) {
        ConcurrentLinkedQueue<PendingDash> pending = pendingByWorld.peek(world);
        if (pending == null || pending.isEmpty()) return;
        long now = System.currentTimeMillis();
        // Drain due entries in arrival order; re-enqueue not-yet-due.
        java.util.ArrayList<PendingDash> ready = new java.util.ArrayList<>();
        java.util.ArrayList<PendingDash> defer = new java.util.ArrayList<>();
        PendingDash p;
        // The queue is emptied completely first, so entries offered during the drain wait for the
        // next pass.
        while ((p = pending.poll()) != null) {
            if (p.fireAtMs > now) {
                defer.add(p);
                continue;
            }
            ready.add(p);
        }
        // Deferred entries go back before the callbacks run, keeping their arrival order.
        for (PendingDash d : defer) pending.offer(d);
        for (PendingDash q : ready) {
            // A due entry whose caster is gone or in another store is dropped without firing; it
            // is not re-queued.
            if (q.casterRef == null || !q.casterRef.isValid() || q.casterRef.getStore() != store) continue;
            try {
                q.onFire.accept(store);
            } catch (Throwable t) {
                SafeLog.fine("DASH windup fire failed: " + t.getMessage());
            }
        }
    }

    /** Pending entry: caster, due time and the callback that receives the live store. */
    private static final class PendingDash {
        Ref<EntityStore> casterRef;
        long fireAtMs;
        Consumer<Store<EntityStore>> onFire;
    }
}
