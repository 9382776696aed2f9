/*
 * Stands in for an aggro backend when no aggro mod is available. Initialize always reports success
 * and shutdown does nothing. The four action methods ignore their arguments, and the three queries
 * answer not suppressed, not taunting and zero time left. Callers can therefore use the
 * AggroIntegration contract the same way whether or not a real backend is present.
 */
package com.eltavan.mmoskilltree.integration.aggro;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * No-op implementation used when no compatible aggro mod is installed.
 * All methods are safe, zero-cost stubs.
 */
public class NoOpAggroIntegration implements AggroIntegration {

    @Override
    @Nonnull
    public String getModName() {
        return "None";
    }

    @Override
    public boolean initialize() {
        // Returning true means this fallback cannot fail to start; the adapters return false when
        // their mod is missing or cannot be reached.
        return true;
    }

    @Override
    public void shutdown() {
        // nothing to clean up
    }

    @Override
    public void dropAggro(@Nonnull Store<EntityStore> store,
                          @Nonnull Ref<EntityStore> playerRef,
                          double radius) {
        // no-op
    }

    @Override
    public void suppress(@Nonnull Store<EntityStore> store,
                         @Nonnull Ref<EntityStore> playerRef,
                         long durationMs,
                         double radius) {
        // no-op
    }

    @Override
    public void taunt(@Nonnull Store<EntityStore> store,
                      @Nonnull Ref<EntityStore> tauntRef,
                      long durationMs,
                      double radius) {
        // no-op
    }

    @Override
    public void clear(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef) {
        // no-op
    }

    @Override
    public boolean isSuppressed(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef) {
        return false;
    }

    @Override
    public boolean isTaunting(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef) {
        return false;
    }

    @Override
    public long getRemainingMs(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef) {
        // Zero is also what the reflective adapter returns when its call fails, so a caller gets
        // the same answer with no backend as with a failing one.
        return 0L;
    }
}
