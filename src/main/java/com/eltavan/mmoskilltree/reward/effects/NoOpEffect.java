/*
 * Acts as a placeholder handler that changes no player state. A claim only logs a warning naming
 * the reward's type and id. Removal does nothing, and the handler reports false for immediate
 * application.
 */
package com.eltavan.mmoskilltree.reward.effects;

import com.eltavan.mmoskilltree.reward.RewardEffectContext;
import com.eltavan.mmoskilltree.reward.RewardEffectHandler;
import com.eltavan.mmoskilltree.skilltree.SkillReward;
import com.eltavan.mmoskilltree.util.SafeLog;

/**
 * No-op handler for reward types that are not yet implemented.
 */
public class NoOpEffect implements RewardEffectHandler {

    @Override
    public void onClaim(RewardEffectContext ctx, SkillReward reward) {
        // String concatenation prints a null type or id as "null" instead of throwing.
        SafeLog.warn("Reward type " + reward.getType() + " is not yet implemented. " +
                "Reward '" + reward.getId() + "' was claimed but has no effect.");
    }

    @Override
    public void onRemove(RewardEffectContext ctx, SkillReward reward) {
        // Nothing to remove for unimplemented rewards
    }

    @Override
    public boolean requiresImmediateApplication() {
        return false;
    }
}
