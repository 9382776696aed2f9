package com.eltavan.mmoskilltree.world;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.common.cast.WorldEvictors;

import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The entry point for the mod's per-world runtime state — one {@link WorldRuntime} per live
 * {@link World}.
 *
 * <p>Keys off the {@link World} of the {@link EntityStore} through {@link WorldEvictors#worldOf}.
 * Registers the world evictor once at class-load.
 */
public final class WorldScope {

    private static final ConcurrentHashMap<World, WorldRuntime> RUNTIMES = new ConcurrentHashMap<>();

    static {
        // Removing the world's entry when it is evicted keeps a dead World from being pinned in
        // the map, and its cached rules go with it.
        WorldEvictors.registerEvictor(RUNTIMES::remove);
    }

    private WorldScope() {}

    /** The runtime for a world, creating it on first sight. */
    @Nonnull
    public static WorldRuntime forWorld(@Nonnull World world) {
        // computeIfAbsent creates exactly one runtime per world even under concurrent first
        // access.
        return RUNTIMES.computeIfAbsent(world, WorldRuntime::new);
    }

    /** The runtime for the store's world. */
    @Nonnull
    public static WorldRuntime forStore(@Nonnull Store<EntityStore> store) {
        return forWorld(WorldEvictors.worldOf(store));
    }

    /** Convenience: the runtime for an entity ref's world. */
    @Nonnull
    public static WorldRuntime forRef(@Nonnull Ref<EntityStore> ref) {
        return forWorld(WorldEvictors.worldOf(ref));
    }

    /** Convenience: the gameplay rules in force in {@code world}. */
    @Nonnull
    public static WorldRules rulesFor(@Nonnull World world) {
        return forWorld(world).rules();
    }

    /** Convenience: the gameplay rules in force in the store's world. */
    @Nonnull
    public static WorldRules rulesFor(@Nonnull Store<EntityStore> store) {
        return forStore(store).rules();
    }

    /** Convenience: the gameplay rules in force in an entity ref's world. */
    @Nonnull
    public static WorldRules rulesFor(@Nonnull Ref<EntityStore> ref) {
        return forRef(ref).rules();
    }

    /** Drops every world's cached rules so they are resolved again on the next read. */
    public static void invalidateAllRules() {
        // Only the cached rules are cleared; runtimes stay in the map, and each world resolves
        // again lazily on its next read.
        for (WorldRuntime rt : RUNTIMES.values()) {
            rt.invalidateRules();
        }
    }

    /** Diagnostic: the number of worlds that currently hold mod state. */
    public static int liveWorldCount() {
        return RUNTIMES.size();
    }
}
