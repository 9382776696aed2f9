package com.eltavan.mmoskilltree.integration.stun;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * No-op implementation used when no compatible stun mod is installed.
 */
public class NoOpStunIntegration implements StunIntegration {

    @Override
    @Nonnull
    public String getModName() {
        return "None";
    }

    @Override
    public boolean initialize() {
        // Reports success, since there is nothing to set up and this stands in when no stun mod is
        // present.
        return true;
    }

    @Override
    public void shutdown() {
        // nothing to clean up
    }

    @Override
    public void applyStun(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> targetRef,
                          long durationMs, @Nullable Ref<EntityStore> sourceRef) {
        // no-op
    }

    @Override
    public void applyStagger(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> targetRef,
                             long durationMs, @Nullable Ref<EntityStore> sourceRef) {
        // no-op
    }

    @Override
    public void wakeUp(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> targetRef) {
        // no-op
    }

    @Override
    public boolean isStunned(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> targetRef) {
        // Always false, as applyStun records nothing.
        return false;
    }
}
