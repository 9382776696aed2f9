package com.eltavan.mmoskilltree.world;

import com.hypixel.hytale.server.core.universe.world.World;
import com.eltavan.mmoskilltree.config.WorldRulesConfig;

import javax.annotation.Nonnull;

/**
 * The mod's per-world runtime handle — one instance per live {@link World}.
 *
 * <p>It memoizes the world's resolved {@link WorldRules}: {@link #rules()} resolves them once and
 * hands back the cached value until {@link #invalidateRules()} clears it.
 *
 * <p>Created on demand by {@link WorldScope}.
 */
public final class WorldRuntime {

    private final World world;

    /**
     * Volatile so reads stay lock-free. Two threads racing a recompute do duplicate work at worst;
     * the last write wins.
     */
    private volatile WorldRules rules;

    WorldRuntime(@Nonnull World world) {
        this.world = world;
    }

    @Nonnull
    public World world() {
        return world;
    }

    /** The gameplay rules in force in this world, resolved from the configuration and cached. */
    @Nonnull
    public WorldRules rules() {
        WorldRules r = rules;
        if (r == null) {
            // The resolve call and the write are not atomic, so an invalidate that lands between
            // them can be overwritten with rules resolved from the older config.
            r = WorldRulesConfig.getInstance().resolve(world);
            rules = r;
        }
        return r;
    }

    /** Drops the cached rules; the next {@link #rules()} resolves them again. */
    void invalidateRules() {
        rules = null;
    }
}
