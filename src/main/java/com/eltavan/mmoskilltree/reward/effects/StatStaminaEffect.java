/*
 * Adds a stamina bonus equal to the reward's value when the reward is claimed, and removes it when
 * the reward is taken away. This handler works like the health and mana handlers, calling the
 * shared stat helper with the context's store and reference.
 */
package com.eltavan.mmoskilltree.reward.effects;

import com.eltavan.mmoskilltree.reward.RewardEffectContext;
import com.eltavan.mmoskilltree.reward.RewardEffectHandler;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;
import com.eltavan.mmoskilltree.skilltree.SkillReward;

/**
 * Handler for STAT_STAMINA rewards.
 * Applies/removes the reward's stamina bonus, keyed by the reward ID.
 */
public class StatStaminaEffect implements RewardEffectHandler {

    @Override
    public void onClaim(RewardEffectContext ctx, SkillReward reward) {
        // The value is cast to float, so a reward value of 3 is passed as 3.0f.
        float staminaBonus = (float) reward.getValue();
        StatModifierUtil.applyStaminaBonus(ctx.getStore(), ctx.getRef(), reward.getId(), staminaBonus);
    }

    @Override
    public void onRemove(RewardEffectContext ctx, SkillReward reward) {
        // Removal is keyed only by the reward id that was used on claim.
        StatModifierUtil.removeStaminaBonus(ctx.getStore(), ctx.getRef(), reward.getId());
    }

    @Override
    public boolean requiresImmediateApplication() {
        return true;
    }
}
