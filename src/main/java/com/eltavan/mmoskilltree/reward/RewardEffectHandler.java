package com.eltavan.mmoskilltree.reward;

import com.eltavan.mmoskilltree.skilltree.SkillReward;

import javax.annotation.Nonnull;

/**
 * Interface for handling reward effect application.
 * Each reward type can have a handler that knows how to apply/remove its effect.
 */
public interface RewardEffectHandler {

    /**
     * Apply the reward's effect when claimed.
     *
     * @param ctx The context with store, ref, skills, etc.
     * @param reward The reward being applied
     */
    void onClaim(@Nonnull RewardEffectContext ctx, @Nonnull SkillReward reward);

    /**
     * Remove the reward's effect.
     *
     * @param ctx The context with store, ref, skills, etc.
     * @param reward The reward being removed
     */
    void onRemove(@Nonnull RewardEffectContext ctx, @Nonnull SkillReward reward);

    /**
     * Whether this reward type should be applied immediately (vs passive).
     *
     * @return true if effect should be applied on claim
     */
    boolean requiresImmediateApplication();
}
