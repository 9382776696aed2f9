package com.eltavan.mmoskilltree.reward.effects;

import com.eltavan.mmoskilltree.reward.RewardEffectContext;
import com.eltavan.mmoskilltree.reward.RewardEffectHandler;
import com.eltavan.mmoskilltree.skilltree.SkillReward;

/**
 * Handler for PASSIVE rewards.
 * No immediate application is needed.
 */
public class PassiveEffect implements RewardEffectHandler {

    @Override
    public void onClaim(RewardEffectContext ctx, SkillReward reward) {
        // No immediate application needed
    }

    @Override
    public void onRemove(RewardEffectContext ctx, SkillReward reward) {
        // Nothing to remove here
    }

    @Override
    public boolean requiresImmediateApplication() {
        // The claim does nothing here, so there is nothing to apply immediately.
        return false;
    }
}
