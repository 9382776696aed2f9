package com.eltavan.mmoskilltree.integration.aggro;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.integration.OptionalIntegration;

import javax.annotation.Nonnull;

/**
 * Public contract for cross-mod aggro/threat control.
 *
 * Allows MMOSkillTree to manipulate mob aggro targeting without depending
 * on any specific mod. When an aggro system is available, skill abilities
 * can drop enemy aggro, suppress threat tracking for a duration,
 * or taunt nearby mobs.
 *
 * Implementations:
 * <ul>
 *   <li>{@link com.eltavan.mmoskilltree.integration.aggro.adapters.PerfectUtilsAggroAdapter} — Perfect Utils AggroAPI</li>
 *   <li>{@link NoOpAggroIntegration} — safe fallback, zero overhead</li>
 * </ul>
 */
public interface AggroIntegration extends OptionalIntegration {

    /**
     * Drop aggro of nearby mobs for the given player.
     *
     * @param store     entity store
     * @param playerRef player entity reference
     * @param radius    world-unit radius to search for mobs within
     */
    void dropAggro(@Nonnull Store<EntityStore> store,
                   @Nonnull Ref<EntityStore> playerRef,
                   double radius);

    /**
     * Suppress threat tracking for a player for the specified duration.
     *
     * @param store      entity store
     * @param playerRef  player entity reference
     * @param durationMs duration of suppression
     * @param radius     world-unit radius for affected mobs
     */
    void suppress(@Nonnull Store<EntityStore> store,
                  @Nonnull Ref<EntityStore> playerRef,
                  long durationMs,
                  double radius);

    /**
     * Taunt nearby mobs to target the specified entity.
     *
     * @param store      entity store
     * @param tauntRef   entity reference doing the taunting
     * @param durationMs duration of taunt
     * @param radius     world-unit radius for affected mobs
     */
    void taunt(@Nonnull Store<EntityStore> store,
               @Nonnull Ref<EntityStore> tauntRef,
               long durationMs,
               double radius);

    /**
     * Clear the aggro state of a player.
     *
     * @param store     entity store
     * @param playerRef player entity reference
     */
    void clear(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef);

    /**
     * Check whether a player is currently suppressed from mob aggro.
     *
     * @param store     entity store
     * @param playerRef player entity reference
     * @return true if the player is suppressed
     */
    boolean isSuppressed(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef);

    /**
     * Check whether a player is currently taunting nearby mobs.
     *
     * @param store     entity store
     * @param playerRef player entity reference
     * @return true if the player is taunting
     */
    boolean isTaunting(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef);

    /**
     * Get remaining time in milliseconds for the current aggro state
     * (suppression or taunt).
     */
    long getRemainingMs(@Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> playerRef);
}
