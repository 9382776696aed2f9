/*
 * Grants a health bonus equal to the reward's value when the reward is claimed, and takes it back
 * when the reward is removed. Both steps go through the shared stat modifier helper, using the
 * player's store and reference from the context.
 */
package com.eltavan.mmoskilltree.reward.effects;

import com.eltavan.mmoskilltree.reward.RewardEffectContext;
import com.eltavan.mmoskilltree.reward.RewardEffectHandler;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;
import com.eltavan.mmoskilltree.skilltree.SkillReward;

/**
 * Handler for STAT_HEALTH rewards.
 * Applies/removes the reward's health bonus, keyed by the reward ID.
 */
public class StatHealthEffect implements RewardEffectHandler {

    @Override
    public void onClaim(RewardEffectContext ctx, SkillReward reward) {
        // The value is cast to float, so 5 becomes 5.0f.
        float healthBonus = (float) reward.getValue();
        // The reward id is the key, so claim and removal must use the same id to refer to the same
        // bonus.
        StatModifierUtil.applyHealthBonus(ctx.getStore(), ctx.getRef(), reward.getId(), healthBonus);
    }

    @Override
    public void onRemove(RewardEffectContext ctx, SkillReward reward) {
        StatModifierUtil.removeHealthBonus(ctx.getStore(), ctx.getRef(), reward.getId());
    }

    @Override
    public boolean requiresImmediateApplication() {
        return true;
    }
}
