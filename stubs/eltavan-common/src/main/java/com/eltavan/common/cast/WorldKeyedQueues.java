// Stand-in for the maker's shared library (com.eltavan.common).
package com.eltavan.common.cast;

import com.hypixel.hytale.server.core.universe.world.World;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One queue of pending work per world, drained by that world's frame system. A removed world's queue is dropped
 * (through {@link WorldEvictors}). Queuing before any drainer is attached is logged once, since nothing would run
 * the work.
 */
public final class WorldKeyedQueues<T> {

    private static final Logger LOG = Logger.getLogger(WorldKeyedQueues.class.getName());

    private final String name;
    private final Map<World, ConcurrentLinkedQueue<T>> queues = new ConcurrentHashMap<>();
    private final AtomicBoolean drainerAttached = new AtomicBoolean();
    private final AtomicBoolean warned = new AtomicBoolean();

    public WorldKeyedQueues(@Nonnull String name) {
        this.name = name;
        WorldEvictors.registerEvictor(queues::remove);
    }

    /** The world's queue, made when missing. */
    @Nonnull
    public ConcurrentLinkedQueue<T> queueFor(@Nonnull World world) {
        if (!drainerAttached.get() && warned.compareAndSet(false, true)) {
            LOG.warning(name + ": work queued before a drainer was attached");
        }
        return queues.computeIfAbsent(world, w -> new ConcurrentLinkedQueue<>());
    }

    /** The world's queue, or null when none was made. */
    @Nullable
    public ConcurrentLinkedQueue<T> peek(@Nonnull World world) {
        return queues.get(world);
    }

    @Nonnull
    public Collection<ConcurrentLinkedQueue<T>> values() {
        return queues.values();
    }

    public int totalSize() {
        int n = 0;
        for (ConcurrentLinkedQueue<T> q : queues.values()) n += q.size();
        return n;
    }

    public void markDrainerAttached() {
        drainerAttached.set(true);
    }
}
