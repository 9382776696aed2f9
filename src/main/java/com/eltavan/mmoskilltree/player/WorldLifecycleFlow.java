package com.eltavan.mmoskilltree.player;

import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;
import com.eltavan.common.cast.WorldEvictors;
import com.eltavan.mmoskilltree.MMOSkillTreePlugin;
import com.eltavan.mmoskilltree.util.SafeLog;

import javax.annotation.Nonnull;

/**
 * World-removal teardown: the per-world state kept through {@link WorldEvictors} (such as the
 * {@code world/WorldScope} runtimes and their cached rules) is evicted when a world goes, so a dead
 * world is not pinned in memory.
 */
public final class WorldLifecycleFlow {

    private WorldLifecycleFlow() {}

    public static void register(@Nonnull MMOSkillTreePlugin plugin) {
        plugin.getEventRegistry().register(RemoveWorldEvent.class, event -> {
            // Any Throwable is caught and only its message is logged, so a failed eviction does
            // not propagate out of the world-removal event.
            try {
                WorldEvictors.evict(event.getWorld());
            } catch (Throwable t) {
                SafeLog.warn("World removal cleanup failed: " + t.getMessage());
            }
        });
    }
}
