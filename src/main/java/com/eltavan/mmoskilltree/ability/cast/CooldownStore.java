package com.eltavan.mmoskilltree.ability.cast;

import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Query/stamp surface for ability cooldowns.
 */
public interface CooldownStore {

    /** Epoch-ms at which the ability's cooldown pool is ready again. */
    long getAbilityReadyAtMs(@Nonnull String abilityId);

    /** Stamp the ability's cooldown pool ready-at. */
    void stampAbilityCooldown(@Nonnull String abilityId, long readyAtMs);

    /** Every ability id that has a cooldown recorded. */
    @Nonnull
    Set<String> getCooldownAbilityIds();

    /** Clear one ability's cooldown. */
    void clearCooldown(@Nonnull String abilityId);
}
