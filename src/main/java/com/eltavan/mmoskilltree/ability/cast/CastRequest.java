package com.eltavan.mmoskilltree.ability.cast;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.eltavan.mmoskilltree.ability.modifier.AbilityModifier;

import java.util.Collections;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a cast is allowed and asked to do, as a set of named policy flags.
 *
 * <p>{@link #defaults} is the fully gated posture: unlock and class checked,
 * cost charged, conditions evaluated, cooldown pool used, observers fired, XP
 * awarded and the result toast sent. The other named constructors describe the
 * more permissive postures explicitly.</p>
 *
 * @param abilityId              ability id
 * @param requireUnlock          gate on the ability being unlocked
 * @param requireClass           gate on the active class permitting the ability
 * @param payCost                charge the resource cost
 * @param checkConditions        evaluate asset conditions
 * @param useAbilityCooldownPool honor / stamp the ability cooldown pool
 * @param fireObservers          fire interaction observers
 * @param awardXp                award use-XP on success
 * @param notifyResult           send the result toast
 * @param applyPlayerModifiers   fold the caster's ability-effect durations into the effective spec
 * @param extraModifiers         extra ability modifiers; never null (a null list becomes empty)
 * @param victim                 provoking hit's victim (triggered casts)
 * @param consumedAbilityId      ability id the gate consumed (triggered casts)
 * @param finisher               provoking hit was a finisher
 * @param gateOnly               stop after the gate and cost, before execution
 */
public record CastRequest(
        @Nonnull String abilityId,
        boolean requireUnlock,
        boolean requireClass,
        boolean payCost,
        boolean checkConditions,
        boolean useAbilityCooldownPool,
        boolean fireObservers,
        boolean awardXp,
        boolean notifyResult,
        boolean applyPlayerModifiers,
        @Nonnull List<AbilityModifier> extraModifiers,
        @Nullable Ref<EntityStore> victim,
        @Nullable String consumedAbilityId,
        boolean finisher,
        boolean gateOnly) {

    /**
     * Null becomes an empty list, and a given list is wrapped read-only rather than copied, so
     * later changes the caller makes to that list still show through.
     */
    public CastRequest {
        extraModifiers = extraModifiers == null ? List.of() : Collections.unmodifiableList(extraModifiers);
    }

    /** The fully gated default: gating + cost + conditions + cooldown + observers + XP + toast. */
    @Nonnull
    public static CastRequest defaults(@Nonnull String abilityId) {
        // The positional order is unlock, class, cost, conditions, cooldown pool, observers, XP,
        // toast and player modifiers, all true, with no victim, no consumed id, no finisher and no
        // gate-only stop.
        return new CastRequest(abilityId, true, true, true, true, true, true, true, true, true,
                List.of(), null, null, false, false);
    }

    /**
     * A gate-only request: the gate flags, modifiers and toast are caller-chosen;
     * observers and XP are off, and the cast stops after the gate and cost.
     */
    @Nonnull
    public static CastRequest gateOnly(@Nonnull String abilityId, boolean requireUnlock,
            boolean requireClass, boolean payCost, boolean checkConditions,
            boolean useAbilityCooldownPool, @Nonnull List<AbilityModifier> extraModifiers,
            boolean applyPlayerModifiers, boolean notifyResult) {
        // Observers and XP are forced off and gateOnly is forced true; every other gate flag
        // passes through in the record's order, which differs from this method's parameter order.
        return new CastRequest(abilityId, requireUnlock, requireClass, payCost, checkConditions,
                useAbilityCooldownPool, false, false, notifyResult, applyPlayerModifiers,
                extraModifiers, null, null, false, true);
    }

    /**
     * The triggered (on-hit) chain request. No unlock, class, cost, condition or
     * cooldown-pool gating, no observers and no toast; XP is awarded and the
     * caster's ability-effect durations are applied.
     */
    @Nonnull
    public static CastRequest passiveTrigger(@Nonnull String abilityId, @Nonnull List<AbilityModifier> extraModifiers,
            @Nullable Ref<EntityStore> victim, @Nullable String consumedAbilityId, boolean finisher) {
        // Only awardXp and applyPlayerModifiers are true here; every gate is off, so a triggered
        // cast can run while locked, off-class, unaffordable or on cooldown.
        return new CastRequest(abilityId, false, false, false, false, false, false, true, false, true,
                extraModifiers, victim, consumedAbilityId, finisher, false);
    }
}
