/*
 * Grants a mana bonus equal to the reward's value on claim and removes it on removal. Both calls
 * go to the shared stat helper with the player's store and reference from the context.
 */
package com.eltavan.mmoskilltree.reward.effects;

import com.eltavan.mmoskilltree.reward.RewardEffectContext;
import com.eltavan.mmoskilltree.reward.RewardEffectHandler;
import com.eltavan.mmoskilltree.reward.StatModifierUtil;
import com.eltavan.mmoskilltree.skilltree.SkillReward;

/**
 * Handler for STAT_MANA rewards.
 * Applies/removes the reward's mana bonus, keyed by the reward ID.
 */
public class StatManaEffect implements RewardEffectHandler {

    @Override
    public void onClaim(RewardEffectContext ctx, SkillReward reward) {
        // Cast to float before it reaches the helper; for example, 10 becomes 10.0f.
        float manaBonus = (float) reward.getValue();
        StatModifierUtil.applyManaBonus(ctx.getStore(), ctx.getRef(), reward.getId(), manaBonus);
    }

    @Override
    public void onRemove(RewardEffectContext ctx, SkillReward reward) {
        // Only the reward id is passed on removal, so it must match the id used when the bonus was
        // applied.
        StatModifierUtil.removeManaBonus(ctx.getStore(), ctx.getRef(), reward.getId());
    }

    @Override
    public boolean requiresImmediateApplication() {
        return true;
    }
}
