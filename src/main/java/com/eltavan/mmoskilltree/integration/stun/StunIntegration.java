package com.eltavan.mmoskilltree.integration.stun;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.integration.OptionalIntegration;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Stun / stagger domain. Implementations apply CC effects to a target via an optional
 * provider plugin.
 */
public interface StunIntegration extends OptionalIntegration {

    /** Apply a hard stun for {@code durationMs}. */
    void applyStun(@Nonnull Store<EntityStore> store,
                   @Nonnull Ref<EntityStore> targetRef,
                   long durationMs,
                   @Nullable Ref<EntityStore> sourceRef);

    /** Apply a stagger effect for {@code durationMs}. */
    void applyStagger(@Nonnull Store<EntityStore> store,
                      @Nonnull Ref<EntityStore> targetRef,
                      long durationMs,
                      @Nullable Ref<EntityStore> sourceRef);

    /** End any stun currently applied to {@code targetRef}. */
    void wakeUp(@Nonnull Store<EntityStore> store,
                @Nonnull Ref<EntityStore> targetRef);

    /** Whether {@code targetRef} is currently stunned. */
    boolean isStunned(@Nonnull Store<EntityStore> store,
                      @Nonnull Ref<EntityStore> targetRef);
}
